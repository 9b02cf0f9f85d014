// Stand-in for the saito.objloader library, which no registry serves: reads the vertices and
// faces of an OBJ file and draws the faces.
package saito.objloader;

import java.util.ArrayList;

import processing.core.PApplet;

public class OBJModel {

    PApplet parent;
    boolean debug;
    ArrayList<Vertex> vertices = new ArrayList<Vertex>();
    ArrayList<int[]> faces = new ArrayList<int[]>();

    public OBJModel(PApplet parent){
        this.parent = parent;
    }

    public void debugMode(){
        debug = true;
    }

    /**
     * Reads the file through the applet, so it is found where the sketch's other data is. "v x y
     * z" lines become vertices and "f a b c ..." lines faces; a face corner "a/t/n" keeps only
     * its vertex number, counted from 1. Other lines are skipped.
     */
    public void load(String filename){
        vertices.clear();
        faces.clear();
        for (String line : parent.loadStrings(filename)){
            String[] t = PApplet.splitTokens(line);
            if (t.length > 3 && t[0].equals("v")){
                vertices.add(new Vertex(PApplet.parseFloat(t[1]), PApplet.parseFloat(t[2]), PApplet.parseFloat(t[3])));
            }
            else if (t.length > 3 && t[0].equals("f")){
                int[] face = new int[t.length - 1];
                for (int i = 1; i < t.length; i++) face[i - 1] = PApplet.parseInt(PApplet.split(t[i], '/')[0]) - 1;
                faces.add(face);
            }
        }
        if (debug) PApplet.println(filename + ": " + vertices.size() + " vertices, " + faces.size() + " faces");
    }

    public int getVertexsize(){
        return vertices.size();
    }

    public Vertex getVertex(int i){
        return vertices.get(i);
    }

    public void draw(){
        for (int[] face : faces){
            parent.beginShape();
            for (int i : face){
                Vertex v = vertices.get(i);
                parent.vertex(v.vx, v.vy, v.vz);
            }
            parent.endShape(PApplet.CLOSE);
        }
    }
}
