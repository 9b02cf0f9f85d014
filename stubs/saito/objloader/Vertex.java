// Stand-in for the saito.objloader library, which no registry serves: one vertex of an OBJ file.
package saito.objloader;

public class Vertex {

    public float vx, vy, vz;

    Vertex(float x, float y, float z){
        vx = x;
        vy = y;
        vz = z;
    }
}
