// Stand-in for the simong.particles library, which no registry serves: a small spring-and-gravity
// particle system written from the sketch's calls.
package simong.particles;

import java.util.ArrayList;

import processing.core.PApplet;

public class ParticleSystem {

    // Each draw() advances one frame in STEPS explicit steps, which keeps springs of strength 0.9
    // in 40 x 40 meshes stable; DAMPING takes a little speed off every step so shapes settle.
    static final int STEPS = 4;
    static final float DAMPING = 0.98f;

    public int nParticles;
    public float gX, gY, gZ;
    public float defaultSpringStrength;
    PApplet applet;
    ArrayList<Particle> particles = new ArrayList<Particle>();
    ArrayList<Spring> springs = new ArrayList<Spring>();

    public ParticleSystem(){
    }

    public ParticleSystem(PApplet applet){
        this.applet = applet;
    }

    public void setGravity(float g){
        gY = g;
    }

    public void setGravity(float x, float y, float z){
        gX = x;
        gY = y;
        gZ = z;
    }

    /**
     * Moves the simulation on by one frame, then draws every spring and particle.
     */
    public void draw(){
        float dt = 1.0f / STEPS;
        for (int step = 0; step < STEPS; step++){
            for (Spring s : springs) s.pull();
            for (Particle p : particles) p.move(dt);
        }
        for (Spring s : springs) s.draw();
        for (Particle p : particles) p.draw();
    }
}
