// Stand-in for the processing.dxf library, which no registry serves: a raw recorder that writes
// the lines and triangles of one frame to an ASCII DXF file.
package processing.dxf;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PGraphics;

public class RawDXF extends PGraphics {

    PrintWriter writer;
    int kind, count;
    float[][] corners = new float[3][3];

    public boolean is3D(){
        return true;
    }

    public void beginDraw(){
        writer = PApplet.createWriter(new File(path));
        writer.print("0\nSECTION\n2\nENTITIES\n");
    }

    public void endDraw(){
        writer.print("0\nENDSEC\n0\nEOF\n");
        writer.close();
    }

    public void beginShape(int kind){
        this.kind = kind;
        count = 0;
    }

    /**
     * Every second vertex of LINES ends a LINE and every third of TRIANGLES a 3DFACE, whose fourth
     * corner repeats the third.
     */
    public void vertex(float x, float y, float z){
        corners[count][0] = x;
        corners[count][1] = y;
        corners[count][2] = z;
        count++;
        if (kind == LINES && count == 2){
            writer.print("0\nLINE\n8\n0\n");
            writeCorners(2);
        }
        else if (kind == TRIANGLES && count == 3){
            writer.print("0\n3DFACE\n8\n0\n");
            writeCorners(4);
        }
    }

    void writeCorners(int n){
        for (int i = 0; i < n; i++){
            float[] c = corners[Math.min(i, count - 1)];
            writer.print((10 + i) + "\n" + c[0] + "\n" + (20 + i) + "\n" + c[1] + "\n" + (30 + i) + "\n" + c[2] + "\n");
        }
        count = 0;
    }

    public void endShape(int mode){
    }
}
