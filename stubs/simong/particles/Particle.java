// Stand-in for the simong.particles library, which no registry serves: a particle of unit mass.
package simong.particles;

public class Particle {

    public float[] pos = new float[3];
    public ParticleSystem system;
    float[] velocity = new float[3];
    float[] force = new float[3];
    boolean fixed;

    public Particle(ParticleSystem system, float x, float y, float z){
        this.system = system;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        system.particles.add(this);
        system.nParticles++;
    }

    public Particle(Particle p){
        this(p.system, p.pos[0], p.pos[1], p.pos[2]);
    }

    public void fix(){
        fixed = true;
    }

    public void unfix(){
        fixed = false;
    }

    /**
     * One explicit step: the spring forces gathered since the last step plus gravity change the
     * velocity, damping slows it, and the velocity moves the particle. A fixed particle stays.
     */
    void move(float dt){
        float[] g = {system.gX, system.gY, system.gZ};
        for (int k = 0; k < 3; k++){
            if (fixed) velocity[k] = 0;
            else {
                velocity[k] = (velocity[k] + (force[k] + g[k]) * dt) * ParticleSystem.DAMPING;
                pos[k] += velocity[k] * dt;
            }
            force[k] = 0;
        }
    }

    public void draw(){
        if (system.applet != null) system.applet.point(pos[0], pos[1], pos[2]);
    }
}
