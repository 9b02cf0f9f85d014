// Stand-in for the simong.particles library, which no registry serves: a linear spring between
// two particles.
package simong.particles;

import processing.core.PApplet;

public class Spring {

    public float restLength;
    public float[] F = new float[3];
    float strength;
    Particle a, b;
    ParticleSystem system;

    public Spring(Particle a, Particle b){
        this(a.system);
        this.a = a;
        this.b = b;
        strength = system.defaultSpringStrength;
        restLength = length();
        system.springs.add(this);
    }

    public Spring(ParticleSystem system){
        this.system = system;
    }

    float length(){
        return PApplet.dist(a.pos[0], a.pos[1], a.pos[2], b.pos[0], b.pos[1], b.pos[2]);
    }

    /**
     * Pulls both ends towards each other by strength * (length - restLength), or pushes them apart
     * when shorter, and keeps that force in F. Ends on the same spot have no direction to act in.
     */
    void pull(){
        float length = length();
        float f = length > 0 ? strength * (length - restLength) / length : 0;
        for (int k = 0; k < 3; k++){
            F[k] = (b.pos[k] - a.pos[k]) * f;
            a.force[k] += F[k];
            b.force[k] -= F[k];
        }
    }

    public void draw(){
        if (system.applet != null) system.applet.line(a.pos[0], a.pos[1], a.pos[2], b.pos[0], b.pos[1], b.pos[2]);
    }
}
