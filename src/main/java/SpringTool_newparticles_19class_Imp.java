/*
 * Runs an interactive form-finding modeler: the user picks particles on screen, and strings or
 * meshes of springs built between them settle under gravity in a particle simulation. They are
 * drawn with optional section geometry and can be exported as one DXF frame. Each frame, draw()
 * applies Model.update(), handles held keys, and calls View.drawView(), which sets the camera,
 * draws the grid, refreshes every particle's screen position, draws strings and meshes, draws the
 * flat overlays, and updates picking. Mouse events go through View, which turns clicks on snapped
 * particles into Model.hit entries and builds a Stringit from two picks or a Mesh from four. The
 * applet fields selection, loft, dxfMode and increase are read and written by several inner
 * classes, so node count, rendering style and +/- key routing are shared state.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.dxf.RawDXF;

import saito.objloader.OBJModel;
import saito.objloader.Vertex;

import simong.particles.Particle;
import simong.particles.ParticleSystem;
import simong.particles.Spring;

public class SpringTool_newparticles_19class_Imp extends PApplet {

    /**
     * Both fonts are loaded in setup. Each Stringit constructor loads metaBold again and makes it
     * the current text font.
     */
    PFont metaBold; 
    PFont meta;
    
    /**
     * Each ParticleA constructor copies this field into its parent. Particles built while Model is
     * still being constructed, such as the grid points, see it before it is assigned, so it is
     * null for them.
     */
    Model model;
    /**
     * selection is the node count for a new string and the row and column count for a new mesh;
     * the View drag handler wraps it within 2 to 40. dxfMode is 1 normally and -1 for the single
     * export frame. importKeyCount debounces 'o' and 'y'. loft picks the rendering style, 0 to 4.
     * pressed holds the frameCount of the last 'l' toggle.
     */
    int selection, dxfMode, importKeyCount, loft, pressed;
    /**
     * Counts the frames that 'i' has been held; the image is reloaded only when the count passes
     * 10.
     */
    float imageKeyCount;
    /**
     * The background image. It is loaded lazily by draw() whenever bgImage is on, so it is
     * non-null before drawView paints it.
     */
    PImage trace;
    float ast;
    
    /**
     * True while the +/- keys change selection. SpringA.snap() clears it while a spring is
     * hovered, so those keys then change that spring instead.
     */
    boolean increase;
    
    Stringit[][] cath, cathC;
    ParticleA[][] pC;
    
    /**
     * OBJ model from the saito library. The 'o' key reads its vertices into particles.
     */
    OBJModel impModel;
    String[] lines;
    /**
     * pImp holds the particles from the latest import and is replaced on each import. bpar holds
     * the four base particles made by 'b'; they stay null until then, and draw() checks bpar[0]
     * before clamping them.
     */
    ParticleA[] pImp, bpar, goals;
    Spring[] spImp;
    boolean record;
    /**
     * The raw DXF recorder. A new one is created for every export frame.
     */
    RawDXF dxf;
    
    public void setup(){
        record = false;
        size(1200,800,P3D);
        // This runs before the Model switches colorMode to a 0 to 1 scale, so 1 is read on the
        // default 0 to 255 scale here.
        background(1);
        // With CORNER mode, ellipse x and y give the top-left of the bounding box. That is why the
        // dot and marker drawing code subtracts half the diameter to center a dot on a point.
        ellipseMode(CORNER);
        imageKeyCount = 0;
        importKeyCount = 0;
        metaBold = loadFont("Myriad-CnWeb-14.vlw");
        meta = loadFont("Verdana-10.vlw");
        textFont(metaBold, 12);
        // Constructing the Model builds the particle system, the View and its 441-point ground
        // grid. The View constructor also switches colorMode to RGB with a range of 1.0, which
        // every later color() call relies on.
        model = new Model(this);
        // Starts at the top of the 2 to 40 range that the node selector wraps within.
        selection = 40;
        dxfMode = 1;
        // Setting pressed to the current frame means the first 'l' toggle needs more than 10
        // frames to pass first.
        pressed = frameCount;
        loft = 1;
        ast = 3;
        increase = true;
        
        bpar = new ParticleA[4];
        
        impModel = new OBJModel(this);
        impModel.debugMode();
    }

    /**
     * One frame, in this order: optional start of DXF recording, gravity update, key handling,
     * pending OBJ import, lazy image load, the whole view, the clamp of the base particles, then
     * the end of DXF recording. The 'w' key is checked last so that recording begins on the
     * following frame.
     */
    public void draw(){
        background(250);
        // A DXF export spans a single frame. 'w' or the dxf button sets dxfMode = -1, the next
        // frame opens the raw recorder here, and the end of draw() closes it and sets dxfMode back
        // to 1.
        if (dxfMode==-1){
            text("saving dxf...", 500, 500);
            // The frame number goes into the file name so each export gets its own file; frame
            // 1200 writes output1200.dxf.
            dxf = (RawDXF)createGraphics(width, height, "processing.dxf.RawDXF", "output" + frameCount + ".dxf");
            beginRaw(dxf);
        }
        
        // Gravity is updated before key handling, so holding 'e' changes the force that the
        // simulation sees this frame.
        model.update();
        
        if (keyPressed){
            if (key == '2' || key == '3' || key == '4' || key == '5' || key == '6' || key == '7' || key == '8' || key == '9'){
                // key is a char, so this stores its character code. Codes 50 to 57 are the digits
                // '2' to '9', and the chain below turns each code into the digit's value, for
                // example '5' (53) becomes 5.
                selection = key;
                if (selection == 50) selection = 2;
                else if (selection == 51) selection = 3;
                else if (selection == 52) selection = 4;
                else if (selection == 53) selection = 5;
                else if (selection == 54) selection = 6;
                else if (selection == 55) selection = 7;
                else if (selection == 56) selection = 8;
                else if (selection == 57) selection = 9;
            }         
            
            if (key == 'i'){
                    // Holding 'i' counts up by one each frame. On the twelfth held frame the count
                    // is 11, which passes the test, so the image reloads, bgImage turns on, and
                    // the count restarts.
                    if (imageKeyCount > 10) {
                        trace = loadImage("image.jpg");
                        if (model.view1.bgImage == false) model.view1.bgImage = true;
                        imageKeyCount = 0;
                    }
                    else imageKeyCount = imageKeyCount + 1;
            }

            // importKeyCount is shared with 'y', so holding either key advances the same counter.
            if (key == 'o'){
                    // Same twelve-frame debounce as 'i'. It toggles the imp flag, then loads the
                    // OBJ through the library. If the flag was turned on, the imp check further
                    // down in draw() runs importObj() on this same frame and clears the flag
                    // again.
                    if (importKeyCount > 10) {
                        if (model.view1.imp == false) model.view1.imp = true;
                        else model.view1.imp = false;
                        impModel.load("test1obj.obj");
                        // Makes one free particle per library vertex and registers it with the
                        // system. The earlier pImp array is dropped, but particles already
                        // registered stay in the system.
                        pImp = new ParticleA[impModel.getVertexsize()];
                        for (int i = 0; i<impModel.getVertexsize(); i++){
                                Vertex temp = impModel.getVertex(i);
                                pImp[i] = new ParticleA(model.system, temp.vx, temp.vy, temp.vz);
                                model.system.addParticleA(pImp[i]);
                        }
                        importKeyCount = 0;
                    }
                    else importKeyCount = importKeyCount + 1;
            }
            // Runs the text-based importer directly and clears imp, so the imp check further down
            // does not run importObj() a second time on this frame.
            if (key == 'y'){
                if (importKeyCount > 10){
                    importObj();
                    if (model.view1.imp == false) {}
                    else model.view1.imp = false;
                    importKeyCount = 0;
                }
                else importKeyCount = importKeyCount + 1;
            }
            // Toggles at most once every 10 frames while 'l' is held; if pressed is 100, the next
            // toggle can happen on frame 111.
            if (key == 'l' && pressed < frameCount-10){
                pressed = frameCount;
                // Cycles 1, 2, 3, 4, 0, 1 and so on. The extrude button in View.mousePressed uses
                // the same cycle without the frame debounce.
                if (loft<4) loft++;
                else loft = 0;
            }
            // Only acts while no spring is hovered. This key has no upper limit here, unlike the
            // drag handler, which wraps above 40.
            if (key == '+'){
                if (increase == true) selection++;
            }
            // Stops at 2, because Stringit and Mesh divide by one less than the node count.
            if (key == '-'){
                if (increase == true && selection>2) selection--;
            }
            // ENTER is the newline sent by the Enter key. Hangs a string straight down in +y from
            // the first picked point.
            if (key == ENTER){
                    // Needs at least one picked point and string mode. The new endpoint is a fresh
                    // particle that has not been registered yet; the Stringit constructor
                    // registers it.
                    if (model.clicks>=1 && model.view1.makeSprings == true){

                    // The drop is selection × 10 × currentFactor, so 10 nodes with a factor of 1.5
                    // puts the end 150 units from hit[0] along +y.
                    ParticleA a = new ParticleA(model.system, (float)model.hit[0].pos[0], (float)model.hit[0].pos[1]+(float)(selection*10*model.view1.currentFactor), (float)model.hit[0].pos[2]);

                    Stringit c = new Stringit(model, model.hit[0], a, selection, model.view1.currentFactor);
                    model.system.addStringit(c);
                    // Resetting clicks makes the next pick start a new set at hit[0].
                    model.clicks = 0;
                    }
                    }
            // There is no debounce, so every frame the key is held adds four more particles to the
            // system. bpar keeps only the latest four.
            if (key == 'b'){
                    bpar[0] = new ParticleA(model.system, -500 , 200 , -100);
                    bpar[1] = new ParticleA(model.system, -500 , 200 , 100);
                    bpar[2] = new ParticleA(model.system, 500 , 200 , -100);
                    bpar[3] = new ParticleA(model.system, 500 , 200 , 100);
                    model.system.addParticleA(bpar[0]);
                    model.system.addParticleA(bpar[1]);
                    model.system.addParticleA(bpar[2]);
                    model.system.addParticleA(bpar[3]);

                    }

            // Space drops the current pick set; checksnap then clears all hit slots on its next
            // pass, because clicks is 0.
            if (key == ' '){
                model.clicks = 0;
            }
        }
        
        // imp is also set by the "imp OBJ" button in View.mousePressed, so a click there produces
        // one importObj() call on the next frame.
        if (model.view1.imp == true){
            importObj();
            model.view1.imp = false;
        }
        
        // Covers turning on the image through the button before 'i' has ever loaded it. drawView,
        // called just below, draws trace without checking it for null.
        if (model.view1.bgImage == true){
            if (trace == null) trace = loadImage("image.jpg");
        }
        
        stroke(.8f, .8f, .8f);

        model.view1.drawView();

        // keep the base particles on their anchor columns, clamped in height
        if (bpar[0] != null){
            bpar[0].fix();
            bpar[0].pos[0] = -500;
            // A base particle that has moved to y = 430 is put back to 400, while one at y = 350
            // is left alone; x and z are overwritten unconditionally.
            if (bpar[0].pos[1] > 400) bpar[0].pos[1] = 400;
            bpar[0].pos[2] = -100;
            bpar[0].unfix();
            bpar[1].fix();
            bpar[1].pos[0] = -500;
            if (bpar[1].pos[1] > 400) bpar[1].pos[1] = 400;
            bpar[1].pos[2] = 100;
            bpar[1].unfix();
            bpar[2].fix();
            bpar[2].pos[0] = 500;
            if (bpar[2].pos[1] > 400) bpar[2].pos[1] = 400;
            bpar[2].pos[2] = -100;
            bpar[2].unfix();
            bpar[3].fix();
            bpar[3].pos[0] = 500;
            if (bpar[3].pos[1] > 400) bpar[3].pos[1] = 400;
            bpar[3].pos[2] = 100;
            bpar[3].unfix();
            
        }

        // Closes the recorder that the top of this same frame opened, so the file holds exactly
        // one frame of geometry.
        if (dxfMode == -1){
            endRaw();
            dxfMode = 1;
        }
        // Checked after the export block, so the export runs on the next frame from the beginning
        // of draw().
        if (keyPressed) {
        if (key == 'w')
        dxfMode=-1;
        }
    }
    /**
     * The mouse handlers forward to the single View, which does all hit testing on raw screen
     * coordinates.
     */
    public void mouseDragged(){
        model.view1.mouseDragged();
    }
    public void mousePressed(){
        model.view1.mousePressed();
    }
    public void mouseReleased(){
        model.view1.mouseReleased();
    }
    
    /**
     * Returns the cross product of a and b scaled to unit length; for example, (1,0,0) and (0,1,0)
     * give (0,0,1). With parallel inputs the length q is 0 and every component becomes NaN. That
     * is why Stringit.draw nudges its direction pairs before calling this.
     */
    public float[] cross(float[] a, float[] b){
        float[] c = new float[3];
        c[0] = a[1] * b[2] - a[2] * b[1];
        c[1] = a[2] * b[0] - a[0] * b[2];
        c[2] = a[0] * b[1] - a[1] * b[0];
        
        float q = sqrt(sq(c[0])+sq(c[1])+sq(c[2]));
        c[0] = c[0] / q;
        c[1] = c[1] / q;
        c[2] = c[2] / q;
       
        return c;
        
    }
    
    /**
     * Returns the per-component products (a0·b0, a1·b1, a2·b2) as a new array, not their sum.
     */
    public float[] dot(float[] a, float[] b){
        float[] c = new float[3];
        c[0] = a[0] * b[0];
        c[1] = a[1] * b[1];
        c[2] = a[2] * b[2];
        return c;
    }
    
    /**
     * Reads the OBJ as plain text. It takes the contiguous block of "v x y z" lines as particles,
     * and counts "vt" lines up to the first "vt 0 1" as the column count. It then joins the
     * particles into a Mesh of columns by vertexCount/columns. It requires the vertex lines to be
     * contiguous and in row-major grid order, every non-empty line to have at least two
     * characters, and every vt line at least six.
     */
    public void importObj(){
        lines = loadStrings("test10.obj");
        println(lines[0]);
        int vertexCount = 0;
        int firstVertex = -1;
        int firstTexCoord = -1;
        int rowEnd = -1;
        int columns = 0;
        for (int i = 0; i < lines.length; i++){
            if (lines[i].length() > 0){
                // A line counts as a vertex only when it starts with "v" followed by a space,
                // which excludes "vt" and "vn" lines.
                if (lines[i].substring(0, 2).equals("v ")){
                    if (firstVertex == -1) firstVertex = i;
                    vertexCount++;
                }
                // texture coordinates up to the first "vt 0 1" line give the number of columns
                if (lines[i].substring(0, 2).equals("vt")){
                    if (firstTexCoord == -1) firstTexCoord = i;
                    if (rowEnd == -1){
                        // The "vt 0 1" line is itself counted. Three earlier vt lines plus this
                        // one give columns = 4, and later vt lines are ignored once rowEnd is set.
                        if (lines[i].substring(0, 6).equals("vt 0 1")){
                            rowEnd = i;
                            columns++;
                        }
                        else columns++;
                    }
                }
            }
        }
        println(vertexCount);
        println(firstVertex);
        println(firstTexCoord);
        println(rowEnd);
        println(columns);
        // Copies vertexCount lines from firstVertex onward, so any other line placed inside the
        // vertex block would be read as a vertex.
        String[] vertexLines = new String[vertexCount];
        for (int i = 0; i < vertexCount; i++){
            vertexLines[i] = lines[firstVertex + i];
        }
        pImp = new ParticleA[vertexCount];
        for (int i = 0; i < vertexCount; i++){
            // Splits on single spaces: "v 1.5 -2 3" gives rest "1.5 -2 3", xs "1.5", ys "-2" and
            // zs "3". Repeated spaces would leave empty fields.
            String rest = vertexLines[i].substring(vertexLines[i].indexOf(" ") + 1);
            String xs = rest.substring(0, rest.indexOf(" "));
            String rest2 = rest.substring(rest.indexOf(" ") + 1);
            String ys = rest2.substring(0, rest2.indexOf(" "));
            String zs = rest2.substring(rest2.indexOf(" ") + 1);
            float px = parseFloat(xs);
            float py = parseFloat(ys);
            float pz = parseFloat(zs);
            pImp[i] = new ParticleA(model.system, px, py, pz);
            // vertices below the ground plane become fixed supports
            if (py < 0) pImp[i].fix();
            model.system.addParticleA(pImp[i]);
        }
        // The row count uses integer division; 20 vertices with 4 columns give 5 rows. Mesh reads
        // ax[i·columns + j], so the vertex order must match.
        Mesh mesh = new Mesh(model, pImp, columns, vertexCount / columns, model.view1.currentFactor);
        model.system.addMesh(mesh);
    }
    
    /**
     * Screen panel, camera and picking. Button rectangles drawn in drawView are tested again by
     * raw coordinates in mousePressed and mouseDragged, so moving a button means changing both
     * places.
     */
    class View{
        /**
         * Built in the constructor; its 441 fixed particles are the first ones registered in the
         * system.
         */
        Grid grid;
        /**
         * rotatepos and rotatepos2 add up drag pixels, and mapx and mapy are the rotation angles
         * derived from them. zoom is the camera's z translation.
         */
        float rotatepos2, rotatepos, lastmouseX, lastmouseY, mapx, mapy, zoom;
        /**
         * Fill colors for the zoom, pan and factor widgets. They switch to red during a drag and
         * back to grey in mouseReleased.
         */
        int zoomhigh, draghigh, factorhigh, texthigh;
        /**
         * Screen positions of the String and Mesh toggle buttons, which are also used by the
         * preview drawing and the click tests. transx and transy hold the camera pan.
         */
        float xspring, yspring, xmesh, ymesh, transx, transy;
        /**
         * The first four flags and nodesflag are drag locks: once a drag starts on a widget its
         * flag keeps sending the drag there until release. imp requests an OBJ import.
         */
        boolean zoomflag, transflag, rotflag, factorflag, nodesflag, imp;
        Model parent;
       
        /**
         * Length multiplier handed to new strings and meshes. Dragging keeps it within 0 to 3.
         */
        float currentFactor;
        
        /**
         * makeSprings and makeMeshs are switched together by the two mode buttons, so exactly one
         * of them is true after any button click.
         */
        boolean weightHover, updateView, editsprings, printforces, makeSprings, makeMeshs, bgImage;
        ParticleA currentSnap;
        Stringit currentString;
        float testx, testy;
        
        boolean relax;
        
        /**
         * The order of statements matters. colorMode must be set before the color() calls below,
         * and Grid needs parent.system, so Model must create its system before constructing the
         * View.
         */
        View(Model p, float factor, int p2){
            xspring = 380;
            yspring = 40;
            xmesh = 450;
            ymesh = 40;
            parent = p;
            // A negative z translation starts the camera pulled back from the scene.
            zoom = -250;
            // Starts with the scene origin at the center of the window.
            transx = width/2.0f;
            transy = height/2.0f;
            currentFactor = factor;
            colorMode(RGB, 1.0f);
            grid = new Grid(this);
            relax=false;
            zoomhigh = color(.2f,.2f,.2f);
            draghigh = color(.2f,.2f,.2f);
            factorhigh = color(.2f,.2f,.2f);
            texthigh = color(.8f,.8f,.8f);
            allowRotate = true;
            weightHover = false;
            updateView = true;
            printforces = false;
            bgImage = false;
            imp = false;
            makeMeshs = false;
            makeSprings = true;
            // Sets the Model's solver flags. The Model constructor itself sets only runsim, so
            // these values come from here.
            parent.euler = true;
            parent.rungeKutta = false;
            parent.runsim = true;
            testx = 0;
            testy = 0;
        }
        
        boolean allowRotate;
        
        /**
         * Draws the widget panel (skipped on export frames), then the 3D scene under the camera.
         * It then pops the camera, draws the flat overlays and updates picking. Screen positions
         * are refreshed while the camera is still applied, because the overlays and picking read
         * them.
         */
        public void drawView(){
            
            background(0.26f, .26f, .35f);
            
            // Baseline y for the credit and help text.
            float refPointy=50;

            textFont(meta, 10);
            
            // On an export frame the panel is skipped, so the raw recorder sees none of the
            // widgets.
            if (dxfMode == 1){
               noFill();
               
               fill(zoomhigh);
               rect(200,40,100,10);
                fill(.9f,.9f,.9f);
               text("zoom", 230, 48);
               
               fill(draghigh);
               rect(320,40,50,10);
               rect(340,20,10,50);
                fill(0.1f,0.1f,0.1f);
               ellipse(331, 31, 28, 28);
               fill(.9f,.9f,.9f);
               text("pan", 334, 48);
               
               fill(0.1f, .1f, .1f);
               rect(620,40,40,10);
               fill(.9f,.9f,.9f);
               text("dxf", 623, 48);
               
               fill(0.1f,0.1f,0.1f);
               rect(670,40,60,10);
               fill(.9f,.9f,.9f);
               text("extrude " + loft, 673, 48);
               
               fill(0.1f,0.1f,0.1f);
               rect(740,40,60,10);
               fill(.9f,.9f,.9f);
               text("imp OBJ " + loft, 743, 48);
               
               fill(0.1f,0.1f,0.1f);
               rect(810,40,60,10);
               fill(.9f,.9f,.9f);
               text("showIMG " + loft, 813, 48);
               
               // Hover highlight for the zoom bar. Its rectangle must match the zoom test in
               // mouseDragged.
               if (mouseX < 300 && mouseX > 200 && mouseY < 50 && mouseY > 40){
                   fill(0.4f,0.1f,0.1f);
                   rect(200,40,100,10);
                   fill(texthigh);
                   text("drag to zoom", 210, 48);
               }
               
               if (mouseX < 370 && mouseX > 320 && mouseY < 60 && mouseY > 10){
                   fill(0.4f,0.1f,0.1f);
                   rect(320,40,50,10);
                   rect(340,20,10,50);
                    fill(0.1f,0.1f,0.1f);
                   ellipse(331, 31, 28, 28);
                   fill(texthigh);
                   text("drag", 332, 48);
               }
               
               // The length-factor slider spans x 510 to 610. Dragging here changes currentFactor
               // in mouseDragged.
               if (mouseX < 610 && mouseX > 510 && mouseY < 50 && mouseY > 40){
                   fill(texthigh);
                   text("drag to change", 510, refPointy+10);
                   fill(0.4f,0.1f,0.1f);
                   rect(510,40,100,10);
               }
               else{
                   fill(factorhigh);
                   rect(510,40,100,10);
               }
               
               fill(0.8f, 0.8f, 0.8f);
               // Truncates to two decimals for display: 1.4567 becomes 145 and then 1.45. The same
               // truncated value scales the preview sag below.
               float formatedfactor = ((int)(currentFactor*100))/100.0f;
               fill(texthigh);
               text("LgthFactor="+formatedfactor, 513, 48);
               
                // The active mode button is drawn bright green with black text, and the other one
                // dark with light text.
                if (makeSprings){
                    textFont(meta, 10);
                    fill(0.05f, 1.0f, 0.1f); rect(xspring, yspring, 50, 10);
                    fill(0.0f,0.0f,0.0f); text("String", 388, 48);
                    fill( 0.0f, 0.1f, 0.0f); rect(xmesh, ymesh, 50, 10);
                    fill(.8f,.8f,.8f); text("Mesh", 458, 48);
                }
                else{
                    textFont(meta, 10);
                    fill(0.0f, 0.1f, 0.0f); rect(xspring, yspring, 50, 10);
                    fill(.8f,.8f,.8f); text("String", 388, 48);
                    fill(0.05f, 1.0f, 0.1f); rect(xmesh, ymesh, 50, 10);
                    fill(0.0f,0.0f,0.0f); text("Mesh", 458, 48);
                
                }
                // The string preview spreads selection points across the 120 px between the String
                // button's left edge and the Mesh button's right edge, and sags them along a half
                // sine.
                if (makeSprings){
               
                line(xspring,60,(xmesh+50),60);
                // With selection 5: step is 120/4 = 30 px and angleStep is π/4. At factor 1.5 the
                // middle point (sin = 1) sits 30 px below the baseline.
                float step = (xmesh+50 - xspring)/(selection-1);
                float angleStep = PI/(selection-1);
                for (int i = 0; i < selection; i++){
                    stroke(0.8f, 0.4f, 0.4f);
                    if (i < selection - 1) line(xspring + step*(i), 59+sin(angleStep*(i))*(20*formatedfactor), xspring + step*(i+1), 59+sin(angleStep*(i+1))*(20*formatedfactor));
                    ellipse((xspring + step*(i)), 58+sin(angleStep*(i))*(20*formatedfactor), 4, 4);
                }
                }
                else{
               
                // The mesh preview draws a selection-by-selection grid. Rows are step/2 apart, so
                // the grid is half as tall as it is wide.
                line(xspring,60,(xmesh+50),60);
                // Bottom edge of the preview, 60 px below the top one, since half of 120 is 60.
                line(xspring, 60+((xmesh+50 - xspring)*0.5f),(xmesh+50),60+((xmesh+50 - xspring)*0.5f));
                float step = (xmesh+50 - xspring)/(selection-1);
                float angleStep = PI/(selection-1);
                for (int i = 0; i < selection; i++){
                    for (int j = 0; j < selection; j++){
                        stroke(0.8f, 0.4f, 0.4f);
                        float pointsx1 = xspring + step * (j); 
                        float pointsx2 = xspring + step * (j+1);
                        float pointsy1 = 59+((sin(angleStep*(j))*(20*formatedfactor)+i*step*0.5f));
                        float pointsy2 = 59+((sin(angleStep*(j+1))*(20*formatedfactor)+i*step*0.5f));
                        float pointsy3 = 59+((sin(angleStep*(j))*(20*formatedfactor)+(i+1)*step*0.5f));
                        if (j < selection -1) line(pointsx1, pointsy1, pointsx2, pointsy2);
                        if (i < selection -1) line(pointsx1, pointsy1, pointsx1, pointsy3);
                          ellipse(pointsx1-2, pointsy1-2, 4, 4);
                    }
                }
                fill(.2f,.9f,.3f);
                // Shows where the next pick goes: clicks 0 to 3 mark the x1y1, x2y1, x1y2 and x2y2
                // corners, in the order the mesh constructor expects.
                if (parent.clicks == 0) ellipse((xspring-4), 55, 8, 8);
                if (parent.clicks == 1) ellipse((xmesh+46), 55, 8, 8);
                if (parent.clicks == 2) ellipse(xspring-4, 55 + ((xmesh+50 - xspring)*0.5f), 6, 6);
                if (parent.clicks == 3) ellipse((xmesh+46), 55 + ((xmesh+50 - xspring)*0.5f), 6, 6);
                }
                stroke(.9f,.9f,.9f);
                
                // Labels the particle under the cursor. checksnap stores it in hit[clicks], so
                // with clicks at 0, hit[0] is the hovered start point until a click confirms it.
                if (makeSprings){
                   fill(0.8f, 0.8f, 0.8f);
                   if (parent.clicks == 0) {
                    
                    fill(1,0,0);
                    if (parent.hit[0] != null) {
                        textFont(metaBold, 14);
                        text("         startpoint", parent.hit[0].snap[0], parent.hit[0].snap[1]);
                        textFont(meta, 10);
                    }
                   }
                   else if (parent.hit[1] != null) {
                       textFont(metaBold, 14);
                       fill(0,1,0);
                       text("         endpoint", parent.hit[1].snap[0], parent.hit[1].snap[1]);
                       textFont(meta, 10);
                   }
                   
                   fill(.5f, .5f, .5f);
                   rect(430, 40, 20, 10);
                   fill(.1f, .1f, .1f);
                   
                   // The node count sits in the 430 to 450 box, which mousePressed and
                   // mouseDragged also use as the node selector.
                   text(selection, 432, 48);
                }
                else{
                   fill(0.8f, 0.8f, 0.8f);
                   if (parent.clicks == 0) {
                    
                    fill(1,0,0);
                    if (parent.hit[0] != null) {
                        textFont(metaBold, 14);
                        text("         x1 y1 point", parent.hit[0].snap[0], parent.hit[0].snap[1]);
                    }
                   }
                   else if (parent.clicks == 1) {
                       fill(0,1,0);
                       if (parent.hit[1] != null) {
                           textFont(metaBold, 14);
                           text("         x2 y1 point", parent.hit[1].snap[0], parent.hit[1].snap[1]);
                       }
                   }
                     else if (parent.clicks == 2) {
                       fill(0,1,0);
                       if (parent.hit[2] != null) {
                           textFont(metaBold, 14);
                           text("         x1 y2 point", parent.hit[2].snap[0], parent.hit[2].snap[1]);
                       }
                   }
                     else if (parent.clicks == 3) {
                       fill(0,1,0);
                       if (parent.hit[3] != null) {
                           textFont(metaBold, 14);
                           text("         x2 y2 point", parent.hit[3].snap[0], parent.hit[3].snap[1]);
                       }
                   }
                   
                   fill(.6f, .6f, .6f);
                   rect(430, 40, 20, 10);
                   fill(.1f, .1f, .1f);
                   
                   text(selection, 432, 48);
                }
                
                textFont(meta, 10);
                
                fill(.9f,.9f,.9f);
                
                text("Hanging Modeler:",15,refPointy-2);
                text("Jane Example, Example Institute",15,refPointy+10);
                text("jane@modeler.example",15,refPointy+22);
                text("Programmed in Processing", 15, refPointy+34);
                text("Particle Library: ", 15, refPointy+46);
                text("Sam Sample", 15, refPointy+58);
                
                fill(0.6f,0.6f,0.6f);
                
                // The footer turns red when the mouse is in the bottom 30 px. mousePressed opens
                // the page for roughly the same band.
                if (mouseY > height-30) fill(0.9f,0.3f,0.3f);
                text("more info at http://modeler.example/projectpages/info.html or www.modeler.example", (width/2f)-200, height-20);
                
                if (relax) fill(.3f,.3f,.3f);
                else fill(.4f, .6f, .0f);
            }   

            
            // Everything until the matching popMatrix is drawn in world space under the camera.
            pushMatrix();
            // The interactive camera is used only in normal mode. During a DXF frame (dxfMode ==
            // -1) a fixed top view is used and the panel above is skipped, so the export holds
            // geometry only.
            if (dxfMode==1){
                // The translation is applied first, so the rotations happen about the panned and
                // zoomed origin.
                translate(transx, transy, zoom);
                rotateX(mapx);
                rotateY(mapy);
                
            }
            
            else{
                translate(0,0,0);
                rotateX(HALF_PI);
            }
            
            // trace must already be loaded. draw() loads it before calling drawView whenever
            // bgImage is set.
            if (bgImage == true){
                pushMatrix();
                rotateZ(PI);
                translate(-400,-775,0);
                image(trace, 200, 200);
                
                popMatrix();
                
            }

            if (imp == true){
                impModel.draw();
            }
            fill(0.4f, .6f, 0.0f);
            stroke(1,0,0);
            stroke(0,1,0);
            stroke(0,0,1);
            stroke(.75f,.75f,.75f);
            grid.draw();
            
            // Must run before popMatrix, because screenX and screenY project through the current
            // matrix. After the pop, the snap coordinates would ignore the camera.
            parent.system.updateScreenPos();
            if (parent.runsim){ 
                parent.system.draw();
            }
            // Draws each Stringit and Mesh in 3D, using the current loft style.
            if (parent.runsim){
                parent.system.drawA();
            }
            popMatrix();
            // Runs after popMatrix, so the particle dots and loft(1 or 3) output are drawn without
            // the camera transform. The dots are placed at the snap positions computed above.
            if (parent.runsim){
                parent.system.drawflat();
            }
            
            // Runs last, so picking uses the screen positions from this frame.
            checksnap();
            
        }
        
        
        /**
         * The widgets are tested in priority order: node count, zoom, pan, factor, then rotation
         * as the fallback. Because && binds tighter than ||, each test is "inside the widget and
         * no other lock" or "own lock set". A drag that starts on zoom therefore keeps zooming
         * after the mouse leaves the bar, until release.
         */
        public void mouseDragged(){
              //selecting number of nodes
              if (mouseX < 450 && mouseX > 430 && mouseY > 40 && mouseY < 50 && !rotflag && !zoomflag && !factorflag && !transflag || nodesflag){
                  
                  // Moving right or down adds one per drag event and moving left or up subtracts
                  // one, wrapping 40 to 2 and 2 to 40.
                  if (pmouseX < mouseX || pmouseY < mouseY) {
                      selection++;
                      if (selection > 40) selection = 2;
                  }
                  else if (pmouseX > mouseX || pmouseY > mouseY) {
                      selection--;
                      if (selection < 2) selection = 40;
                  }
                
                  nodesflag = true;
                  
              }
              
              //zooming
              else if (mouseX < 300 && mouseX > 200 && mouseY < 50 && mouseY > 40 && !rotflag && !transflag && !factorflag && !nodesflag || zoomflag){
                  zoomhigh = color(.6f,.1f,.1f);
                  // Each horizontal pixel of drag moves the camera 5 units in z.
                  zoom = zoom + (mouseX - pmouseX)*5; 
                  zoomflag = true;
              }
              
              //panning
              else if (mouseX < 380 && mouseX > 310 && mouseY < 80 && mouseY > 10 && !rotflag && !zoomflag && !factorflag && !nodesflag || transflag){
                  // The pan widget is a cross of two rectangles. Its hit box here (310 to 380, 10
                  // to 80) is larger than the drawn shape.
                  draghigh = color(.6f,.1f,.1f);
                  transx = transx + (mouseX - pmouseX)*5;
                  transy = transy + (mouseY - pmouseY)*5; 
                  transflag = true;
              }
              
              //factor
              else if (mouseX < 610 && mouseX > 510 && mouseY < 50 && mouseY > 40 && !rotflag && !zoomflag && !transflag && !nodesflag  || factorflag){
                
                  factorhigh = color(.6f,.1f,.1f);
                  // A 100 px drag changes the factor by 1.0; dragging 50 px right from 1.5 gives
                  // 2.0, and the result is clamped to 0 to 3.
                  currentFactor+= (mouseX - pmouseX)/100.0f;
                  if (currentFactor<0) currentFactor = 0;
                  if (currentFactor>3) currentFactor = 3;
                 
                  factorflag = true;
                  
              }
              
              //view rotation
              else {
                  // A drag as long as the window height turns the view a full 2π. With a height of
                  // 800, dragging down 200 px gives mapx = -π/2.
                  rotatepos2 = rotatepos2 - (mouseX - pmouseX);
                  rotatepos = rotatepos - (mouseY - pmouseY);
                  mapx = (rotatepos/height) * TWO_PI; 
                  mapy = (rotatepos2/height) * TWO_PI;
                  rotflag = true;
              } 
              
          
        }
        
        /**
         * Clears every drag lock, so the next drag tests the widgets again from scratch, and
         * resets the widget colors.
         */
        public void mouseReleased(){
            
                 allowRotate = true;
                 transflag = false;
                 rotflag = false;
                 zoomflag = false;
                  factorflag = false;
                  nodesflag = false;
                  
                 
                 zoomhigh = color(.2f,.2f,.2f);
                 draghigh = color(.2f,.2f,.2f);
                 factorhigh = color(.2f,.2f,.2f);
        }
        /**
         * Every button test uses the same fixed rectangles that drawView paints. Any test that
         * matches acts, and a click can both hit a button and confirm a snapped particle.
         */
        public void mousePressed(){ 

              // The footer band opens the project page in a new window.
              if (mouseX < (width/2f)+200 && mouseX > (width/2f)-200 && mouseY > height-50 && mouseY < height-20) link("http://modeler.example/projectpages/info.html", "_new"); 
              
              // Only requests the export; the next draw() records one frame and then sets dxfMode
              // back to 1.
              if (mouseX < 660 && mouseX > 620 && mouseY > 40 && mouseY < 50) dxfMode = -1;
              
              // Same cycle as the 'l' key, once per click.
              if (mouseX < 730 && mouseX > 670 && mouseY > 40 && mouseY < 50) {
                    if (loft<4) loft++;
                    else loft = 0;
              }
              
              // Only raises the request flag; draw() runs importObj() on the next frame and clears
              // it.
              if (mouseX < 800 && mouseX > 740 && mouseY > 40 && mouseY < 50 ){
                if (imp == false){
                  imp = true;
                  
                }
              }
              if (mouseX < 870 && mouseX > 810 && mouseY > 40 && mouseY < 50 ){
                  if (bgImage == false) bgImage = true;
                  else bgImage = false;
              }
              // A plain click on the node box adds one, wrapping 40 back to 2.
              if (mouseX < 450 && mouseX > 430 && mouseY > 40 && mouseY < 50) {
                  
                  selection++;
                  println("testhere");
                  if (selection > 40) selection = 2;
              }
             
              // checksnap stored the hovered particle in hit[clicks] on the last frame, so this
              // click confirms it. In string mode the first click moves clicks from 0 to 1 and the
              // second builds the string. In mesh mode three clicks take clicks to 3 and the
              // fourth builds the mesh.
              if (parent.snap() != null ) {
                  println("test clickempty1");
                  
                  // The second string click uses hit[1], which checksnap has just filled with the
                  // particle under the cursor.
                  if (parent.clicks == 1 && makeSprings == true){
                        
                       Stringit s = new Stringit(parent, parent.hit[0], parent.hit[1], selection, currentFactor);
                       parent.system.addStringit(s);
                       parent.clicks = 0;
                       
                   }
                    else if (parent.clicks >= 3 && makeMeshs == true){
                       // Corner order is x1y1, x2y1, x1y2, x2y2, matching the labels drawn in
                       // drawView and the a, b, c, d of the Mesh constructor.
                       Mesh m = new Mesh(parent, parent.hit[0], parent.hit[1], parent.hit[2], parent.hit[3], selection, selection, currentFactor);
                       parent.system.addMesh(m);
                       parent.clicks = 0;
                       
                       }      
                   else {
                       // Any other confirmed click moves on to the next hit slot.
                       println("test click 2");
                       parent.clicks = parent.clicks + 1;
                       println("clicks:  " + parent.clicks);
                   }
                   
              }
              
              // The String button flips the mode either way and always drops the current picks.
              if (mouseX < xspring + 50 && mouseX > xspring && mouseY < yspring + 10 && mouseY > yspring){
                if (makeSprings == true){
                   
                    makeSprings = false;
                    makeMeshs = true;
                    parent.clicks = 0;
                    
                }
                else {
                    makeSprings = true;
                    makeMeshs = false;
                    parent.clicks = 0;
                }
                
             }
              // The Mesh button also flips the mode. Only the branch that returns to string mode
              // resets clicks.
              if (mouseX < xmesh + 50 && mouseX > xmesh && mouseY < ymesh + 10 && mouseY > ymesh){
                if (makeMeshs == true){
                   
                    makeSprings = true;
                    makeMeshs = false;
                    parent.clicks = 0;
                    println("testone");
                }
                else {
                    makeSprings = false;
                    makeMeshs = true;
                    println("testtwo");
                }
                
             }
    }
        
        public void mouseMoved(){
        }
    
        public void checkRelax(){
            if (mouseX < 50 && mouseX > 40 && mouseY < 50 && mouseY > 40) relax = true;
            else relax = false;
           
        }
        
        /**
         * Runs every frame. It puts the particle under the cursor, or null, into hit[clicks], and
         * draws guide lines from the earlier picks to it. clicks must stay between 0 and 3,
         * because hit has four slots; mousePressed resets it when a string or mesh is built.
         */
        public void checksnap(){
            currentSnap = parent.snap();
            currentString = parent.stringSnap();
            
            // Clears only the slot being picked, so confirmed earlier picks stay.
            if (currentSnap == null){
                parent.hit[parent.clicks] = null;
            }
            
            else{
                
                float x = currentSnap.snap[0];
                float y = currentSnap.snap[1];
                strokeWeight(3);
                stroke(.9f,.1f,.1f);
                // With three earlier picks it outlines the quad x1y1–x2y1, x1y1–x1y2, x2y1–cursor
                // and x1y2–cursor, matching the corner order of the mesh.
                if (parent.hit[0] != null){
                    float x2 = parent.hit[0].snap[0];
                    float y2 = parent.hit[0].snap[1];
                    if (parent.hit[1] != null){
                        float x3 = parent.hit[1].snap[0];
                        float y3 = parent.hit[1].snap[1];
                         if (parent.hit[2] != null){
                             float x4 = parent.hit[2].snap[0];
                             float y4 = parent.hit[2].snap[1];
                            
                             line(x2, y2, x3, y3);
                             line(x2, y2, x4, y4);
                             
                             line(x3, y3, x, y);
                             line(x4, y4, x, y);
                         }
                         else{
                             line(x2, y2, x3, y3);
                             line(x2, y2, x, y);
                         }
                        
                    }
                    else line(x2, y2, x, y);
                }
                
                strokeWeight(1);
                noFill();
                stroke(.9f,.1f,.1f);
                // Centers the 10 px ring on the particle, because ellipses use CORNER mode.
                ellipse(x-5, y-5, 10, 10);
                
                // At clicks 0 any leftover picks from an earlier set are wiped before the new
                // hover is stored.
                if (parent.clicks == 0){ 
                    parent.resetHit();            
                }
                    
                parent.hit[parent.clicks] = currentSnap;
            }
            
        }
        
    }
    
    /**
     * A grid of pnumY rows by pnumX columns of particles, joined by springs along rows and down
     * columns and registered with the shared system. draw() renders it as surfaces when loft is 2
     * or 3.
     */
    class Mesh{
        float gridX, gridY, meshFactor;
        int pnumX,pnumY;
        /**
         * Indexed [row][column]; the corner constructor shares its four corner slots with the
         * particles that were picked.
         */
        ParticleA[][] gridParticle;
        /**
         * [i][j][0] joins (i,j) to (i,j+1) and [i][j][1] joins (i,j) to (i+1,j). The last column
         * has no [0] spring and the last row no [1] spring, so those slots stay null.
         */
        SpringA[][][] gridSpring;
        Model parent;
        /**
         * Both are 0 in the shown constructor, so the corners go to the outer rows and columns.
         */
        int offsetx, offsety;
        
        /**
         * Corners: a is row 0, column 0; b is row 0, last column; c is last row, column 0; d is
         * last row, last column. Rows are interpolated down the a–c and b–d edges, and points
         * along each row. px and py must be at least 2, or the step divisions divide by zero.
         */
        Mesh(Model p, ParticleA a, ParticleA b, ParticleA c, ParticleA d, int px, int py, float factor){
            offsetx = 0;
            offsety = 0;
            parent = p;
            meshFactor = factor;
            pnumX = px;
            pnumY = py;
            gridParticle = new ParticleA[pnumY][pnumX];
            gridSpring = new SpringA[pnumY][pnumX][2];
            float aPosX = (float)a.pos[0];
            float bPosX = (float)b.pos[0];
            float cPosX = (float)c.pos[0];
            float dPosX = (float)d.pos[0];
            float aPosY = (float)a.pos[1];
            float bPosY = (float)b.pos[1];
            float cPosY = (float)c.pos[1];
            float dPosY = (float)d.pos[1];
            float aPosZ = (float)a.pos[2];
            float bPosZ = (float)b.pos[2];
            float cPosZ = (float)c.pos[2];
            float dPosZ = (float)d.pos[2];
            
            // Total change down the left edge (a to c) and the right edge (b to d); each row moves
            // 1/(pnumY-1) of the way.
            float gridDeltaXac = cPosX - aPosX;
            float gridDeltaXbd = dPosX - bPosX;
            
            float gridDeltaYac = cPosY - aPosY;
            float gridDeltaYbd = dPosY - bPosY;
            
            float gridDeltaZac = cPosZ - aPosZ;
            float gridDeltaZbd = dPosZ - bPosZ;
            
            float[][][] np = new float[pnumY][pnumX][3];
            // strlgth[i][j][0] is the rest length to the particle below and [1] the rest length to
            // the particle on the right. Both are the straight distance times meshFactor, so
            // points 50 apart at a factor of 1.5 get 75.
            float[][][] strlgth = new float[pnumY][pnumX][2];
           
            // interpolate each row between the a-c edge and the b-d edge
            for (int i = 0; i < pnumY; i++){
                // With pnumY 3, a at y 0 and c at y 100, the left ends of the rows sit at y 0, 50
                // and 100.
                float leftX = aPosX + ((gridDeltaXac/(pnumY-1))*i);
                float leftY = aPosY + ((gridDeltaYac/(pnumY-1))*i);
                float leftZ = aPosZ + ((gridDeltaZac/(pnumY-1))*i);
                float rightX = bPosX + ((gridDeltaXbd/(pnumY-1))*i);
                float rightY = bPosY + ((gridDeltaYbd/(pnumY-1))*i);
                float rightZ = bPosZ + ((gridDeltaZbd/(pnumY-1))*i);
                // Each row is split into pnumX-1 equal steps between its left and right ends.
                float stepX = (rightX - leftX)/(pnumX-1);
                float stepY = (rightY - leftY)/(pnumX-1);
                float stepZ = (rightZ - leftZ)/(pnumX-1);
                for (int j = 0; j < pnumX; j++){
                    np[i][j][0] = leftX + stepX*j;
                    np[i][j][1] = leftY + stepY*j;
                    np[i][j][2] = leftZ + stepZ*j;
                    
                 if (i > 0){
                   // Once row i exists, the vertical rest length from row i-1 is known, so it is
                   // filled one row late.
                   strlgth[i-1][j][0] = (meshFactor)*sqrt(sq(np[i][j][0] - np[i-1][j][0]) + sq(np[i][j][1] - np[i-1][j][1]) + sq(np[i][j][2] - np[i-1][j][2]));
                 }
                if (j > 0){
                   strlgth[i][j-1][1] = (meshFactor)*sqrt(sq(np[i][j][0] - np[i][j-1][0]) + sq(np[i][j][1] - np[i][j-1][1]) + sq(np[i][j][2] - np[i][j-1][2]));
                 }
                }
            }
            
            // runsim gates the system drawing in drawView. It is cleared while the arrays are
            // filled and set back at the end of the constructor.
            model.runsim = false;
            
            // The picked particles themselves become the corners, so the mesh hangs from them
            // rather than from copies. Only the interior and edge points are new.
            gridParticle[offsety][offsetx] = a;
            gridParticle[offsety][pnumX-1-offsetx] = b;
            gridParticle[pnumY-1-offsety][offsetx] = c;
            gridParticle[pnumY-1-offsety][pnumX-1-offsetx] = d;
            
            for (int i = 0; i < pnumY; i++){
               for (int j = 0; j < pnumX; j++){
               
               if (gridParticle[i][j] == null) {
                   
                   gridParticle[i][j] = new ParticleA(parent.system, np[i][j][0], np[i][j][1], np[i][j][2]);
                   
               }
               // Every grid particle is registered, including the four corners, which were already
               // in the system, so they appear twice in particlesA.
               model.system.addParticleA(gridParticle[i][j]);
            }
            }
            for (int i = 0; i < pnumY; i++){
                for (int j = 0; j < pnumX; j++){
                    if (j < pnumX-1){
                      // The SpringA constructor sets restLength to the current distance; the next
                      // line replaces it with the scaled length, so the spring starts away from
                      // its rest length whenever meshFactor is not 1.
                      gridSpring[i][j][0] = new SpringA(gridParticle[i][j], gridParticle[i][j+1], strlgth[i][j][1], model, model.system, this);
                      gridSpring[i][j][0].restLength = strlgth[i][j][1];
                      model.system.addSpring(gridSpring[i][j][0]);
                      }
                    if (i < pnumY-1){
                     gridSpring[i][j][1] = new SpringA(gridParticle[i][j], gridParticle[i+1][j], strlgth[i][j][0], model, model.system, this);
                     gridSpring[i][j][1].restLength = strlgth[i][j][0];
                     model.system.addSpring(gridSpring[i][j][1]);
                      }
                    }
                }
          
              gridParticle[offsety][offsetx] = a;
              gridParticle[offsety][pnumX-1-offsetx] = b;
              gridParticle[pnumY-1-offsety][offsetx] = c;
              gridParticle[pnumY-1-offsety][pnumX-1-offsetx] = d;
             
              model.runsim = true;
        }
        
        
        /**
         * Builds the mesh from an existing flat array in row-major order; with pnumX 4, row 2,
         * column 1 comes from ax[9]. ax must hold at least px·py particles, and none are added to
         * the system here.
         */
        Mesh(Model p, ParticleA[] ax, int px, int py, float factor){
            
            parent = p;
            meshFactor = factor;
            pnumX = px;
            pnumY = py;
            gridParticle = new ParticleA[pnumY][pnumX];
            for (int i = 0; i < pnumY; i++){
               for (int j = 0; j < pnumX; j++){
                   gridParticle[i][j] = ax[(i*pnumX)+(j)];
               }
            }
            
            gridSpring = new SpringA[pnumY][pnumX][2];
            
            float[][][] np = new float[pnumY][pnumX][3];
            float[][][] strlgth = new float[pnumY][pnumX][2];
           
            for (int i = 0; i < pnumY; i++){
               for (int j = 0; j < pnumX; j++){
                   np[i][j][0] = (float)ax[(i*pnumX)+(j)].pos[0];
                   np[i][j][1] = (float)ax[(i*pnumX)+(j)].pos[1];
                   np[i][j][2] = (float)ax[(i*pnumX)+(j)].pos[2];
                   if (i > 0){
                    strlgth[i-1][j][0] = (meshFactor)*sqrt(sq(np[i][j][0] - np[i-1][j][0]) + sq(np[i][j][1] - np[i-1][j][1]) + sq(np[i][j][2] - np[i-1][j][2]));
                   }
                   if (j > 0){
                      strlgth[i][j-1][1] = (meshFactor)*sqrt(sq(np[i][j][0] - np[i][j-1][0]) + sq(np[i][j][1] - np[i][j-1][1]) + sq(np[i][j][2] - np[i][j-1][2]));
                   }
               }
            }
             for (int i = 0; i < pnumY; i++){
                    for (int j = 0; j < pnumX; j++){
                        if (j < pnumX-1){
                             
                          // Same spring layout as the corner constructor, with rest lengths taken
                          // from the imported positions times meshFactor.
                          gridSpring[i][j][0] = new SpringA(gridParticle[i][j], gridParticle[i][j+1], strlgth[i][j][1], model, model.system, this);
                          gridSpring[i][j][0].restLength = strlgth[i][j][1];
                          // setStrength changes only km; kd keeps its default.
                          gridSpring[i][j][0].setStrength(0.9f);
                          model.system.addSpring(gridSpring[i][j][0]);
                          }
                        if (i < pnumY-1){
                         gridSpring[i][j][1] = new SpringA(gridParticle[i][j], gridParticle[i+1][j], strlgth[i][j][0], model, model.system, this);
                         gridSpring[i][j][1].restLength = strlgth[i][j][0];
                         gridSpring[i][j][1].setStrength(0.9f);
                         model.system.addSpring(gridSpring[i][j][1]);
                         }
                }
               
           }

        println("completed");
        }

        /**
         * loft 2 draws the bare surface. loft 3 draws two copies pushed out on either side along
         * each node's normal, by a distance equal to the larger spring force there. Other loft
         * values draw nothing for meshes.
         */
        public void draw(){
            if (loft == 2){
            for (int i = 0; i < pnumY-1; i++){
                 
                 // One triangle strip per pair of neighbouring rows, alternating between row i and
                 // row i+1 column by column.
                 beginShape(TRIANGLE_STRIP);
                 
                 for (int j = 0; j < pnumX; j++){
                     vertex((float)(gridParticle[i][j].pos[0]), (float)(gridParticle[i][j].pos[1]), (float)(gridParticle[i][j].pos[2]));
                     vertex((float)(gridParticle[i+1][j].pos[0]), (float)(gridParticle[i+1][j].pos[1]), (float)(gridParticle[i+1][j].pos[2]));
                    }
                 endShape();
             }
            }
            else if (loft == 3){
               float[] vtB, vtC;
               vtB = new float[3];
               vtC = new float[3];
               // normC holds each node's outward offset and normD the same offset reversed, giving
               // the two faces.
               float[][][] normC = new float[pnumY][pnumX][3];
               float[][][] normD = new float[pnumY][pnumX][3];
            
            for (int i = 0; i < pnumY; i++){
               for (int j = 0; j < pnumX; j++){
                    float th;
                    // th is the larger of the row and column spring forces leaving the node. The
                    // last row, last column and far corner have no springs of their own, so they
                    // borrow the neighbour's pair at i-1 and/or j-1.
                    if (i<pnumY-1 && j<pnumX-1){
                        if (gridSpring[i][j][0].alignedForce > gridSpring[i][j][1].alignedForce) th = gridSpring[i][j][0].alignedForce;
                        else th = gridSpring[i][j][1].alignedForce;
                    }
                    else if (j < pnumX-1){
                        if (gridSpring[i-1][j][0].alignedForce > gridSpring[i-1][j][1].alignedForce) th = gridSpring[i-1][j][0].alignedForce;
                        else th = gridSpring[i-1][j][1].alignedForce;
                    }
                    else if (i < pnumY-1){
                        if (gridSpring[i][j-1][0].alignedForce > gridSpring[i][j-1][1].alignedForce) th = gridSpring[i][j-1][0].alignedForce;
                        else th = gridSpring[i][j-1][1].alignedForce;
                    }
                    else{
                        if (gridSpring[i-1][j-1][0].alignedForce > gridSpring[i-1][j-1][1].alignedForce) th = gridSpring[i-1][j-1][0].alignedForce;
                        else th = gridSpring[i-1][j-1][1].alignedForce;
                    }
                    
                    //here cross between two springs
                    if (i < pnumY-1){
                       vtB[0] = (float)(gridParticle[i+1][j].pos[0]) - (float)(gridParticle[i][j].pos[0]);
                       vtB[1] = (float)(gridParticle[i+1][j].pos[1]) - (float)(gridParticle[i][j].pos[1]);
                       vtB[2] = (float)(gridParticle[i+1][j].pos[2]) - (float)(gridParticle[i][j].pos[2]);
                    }
                    else{
                       vtB[0] = (float)(gridParticle[i][j].pos[0]) - (float)(gridParticle[i-1][j].pos[0]);
                       vtB[1] = (float)(gridParticle[i][j].pos[1]) - (float)(gridParticle[i-1][j].pos[1]);
                       vtB[2] = (float)(gridParticle[i][j].pos[2]) - (float)(gridParticle[i-1][j].pos[2]);
                    }
                    if (j < pnumX-1){
                       vtC[0] = (float)(gridParticle[i][j+1].pos[0]) - (float)(gridParticle[i][j].pos[0]);
                       vtC[1] = (float)(gridParticle[i][j+1].pos[1]) - (float)(gridParticle[i][j].pos[1]);
                       vtC[2] = (float)(gridParticle[i][j+1].pos[2]) - (float)(gridParticle[i][j].pos[2]);
                    }
                    else{
                       vtC[0] = (float)(gridParticle[i][j].pos[0]) - (float)(gridParticle[i][j-1].pos[0]);
                       vtC[1] = (float)(gridParticle[i][j].pos[1]) - (float)(gridParticle[i][j-1].pos[1]);
                       vtC[2] = (float)(gridParticle[i][j].pos[2]) - (float)(gridParticle[i][j-1].pos[2]);
                    }
                    
                    // The down-the-column vector crossed with the along-the-row vector gives the
                    // unit normal. At the last row or column, backward differences stand in for
                    // the missing forward neighbour.
                    vtB = cross(vtB, vtC);
                    //multiply normalized vector by thrust
                    normC[i][j][0] = vtB[0];
                    normC[i][j][1] = vtB[1];
                    normC[i][j][2] = vtB[2];
                    normC[i][j][0] *=  th;
                    normC[i][j][1] *=  th;
                    normC[i][j][2] *=  th;
                    
                    // The mirrored offset makes the second face sit the same distance on the other
                    // side.
                    normD[i][j][0] = normC[i][j][0] * -1;
                    normD[i][j][1] = normC[i][j][1] * -1;
                    normD[i][j][2] = normC[i][j][2] * -1;
                }
            }
                         
            // The outer face is triangulated the same way as loft 2, using the offset positions.
            for (int i = 0; i < pnumY-1; i++){
                 
                 beginShape(TRIANGLE_STRIP);
                 
                 for (int j = 0; j < pnumX; j++){
                     vertex((float)gridParticle[i][j].pos[0] + normC[i][j][0], (float)gridParticle[i][j].pos[1] + normC[i][j][1], (float)gridParticle[i][j].pos[2] + normC[i][j][2]);
                     vertex((float)gridParticle[i+1][j].pos[0] + normC[i+1][j][0], (float)gridParticle[i+1][j].pos[1] + normC[i+1][j][1], (float)gridParticle[i+1][j].pos[2] + normC[i+1][j][2]);
                    }
                 endShape();
             }
                       
            for (int i = 0; i < pnumY-1; i++){
                 
                 beginShape(TRIANGLE_STRIP);
                 
                 for (int j = 0; j < pnumX; j++){
                     vertex((float)gridParticle[i][j].pos[0] + normD[i][j][0], (float)gridParticle[i][j].pos[1] + normD[i][j][1], (float)gridParticle[i][j].pos[2] + normD[i][j][2]);
                     vertex((float)gridParticle[i+1][j].pos[0] + normD[i+1][j][0], (float)gridParticle[i+1][j].pos[1] + normD[i+1][j][1], (float)gridParticle[i+1][j].pos[2] + normD[i+1][j][2]);
                    }
                 endShape();
             }
            }
         }       
    }
    
    /**
     * Holds the particle system, the View and the picking state (clicks and hit) that View and the
     * applet read and change.
     */
    public class Model{
        View view1, view2;
        ParticleASystem system;
        /**
         * runsim gates the drawing of the system in drawView; Mesh construction clears it while
         * building.
         */
        boolean euler, rungeKutta, runsim, relax;
        int weightcount;
        float nextweight, stressmax;
        /**
         * clicks is the index of the hit slot being picked, from 0 to 3.
         */
        int currentcount, clicks;
        ParticleA currSnap;
        /**
         * Up to four picked particles, in the order x1y1, x2y1, x1y2, x2y2; two are used for a
         * string and four for a mesh.
         */
        ParticleA[] hit = new ParticleA[4];
        
        /**
         * system must exist before the View is built, because the View's Grid adds particles to
         * it.
         */
        Model(PApplet applet){
            system = new ParticleASystem(applet);
            system.defaultSpringStrength = 0.9f;
            // selection is the applet field, still 0 at this point because setup assigns it after
            // the Model is built.
            view1 = new View(this, 1.5f, selection);
            runsim = true;
            system.setGravity(1.0f);
            resetHit();
        }
        
        /**
         * Empties all four pick slots; checksnap calls it whenever clicks is 0.
         */
        public void resetHit(){
            for (int i = 0; i < 4; i++){
                hit[i] = null;
            }
        }
        
        /**
         * Returns the first particle within 10 px of the mouse, in registration order.
         */
        public ParticleA snap(){
            return system.snap();
        }
        
        /**
         * Returns the Stringit that owns the hovered spring, or null.
         */
        public Stringit stringSnap(){
            return system.stringSnap();
        }
        
        /**
         * While 'e' is held, gravity gets new random x and z components in -1.1 to 1.1 every
         * frame, with y fixed at 1.0. Once no key is held, x and z return to 0.
         */
        public void update(){
            if (keyPressed){
                if (key == 'e') system.setGravity(random(-1.1f, 1.1f), 1.0f, random(-1.1f, 1.1f));
            }
            else{
                if (system.gX != 0) system.gX = 0;
                if (system.gZ != 0) system.gZ = 0;
            }
        }
    }
    
    /**
     * Uses only the first component of each array: a = (3,…) and b = (4,…) give 5.
     */
    public float distance(float[] a, float[] b){
        return sqrt((a[0]*a[0])+(b[0] * b[0])); 
    }
    
    /**
     * A chain of pnum particles between two endpoints, joined by pnum-1 springs and registered
     * with the system. draw() recomputes the string length, updates a catenary parameter, draws
     * the catenary for level ends, and builds section geometry for loft styles 2 to 4.
     */
    class Stringit{
        /**
         * sPart[0] and sPart[pnum-1] are the passed endpoints; the points in between are new
         * particles.
         */
        ParticleA[] sPart;
        /**
         * sSprings[i] joins sPart[i] and sPart[i+1].
         */
        SpringA[] sSprings;
        float stringFactor;
        int pnum;
        float stressmax;
        ParticleA[] weights;
        SpringA[] weightSpring;
        Model parent;
        boolean compressFlag;
        ParticleASystem system;
        /**
         * al is the catenary parameter. draw() moves it by bisection between lowerBound and
         * upperBound each frame. lastLength is the string length at the last big change, used to
         * widen the bounds.
         */
        float al, upperBound, lowerBound, lastLength, iterate;
        /**
         * Set in the constructor to segment length × pnum; draw() replaces it every frame with the
         * sum of the actual spring lengths.
         */
        float stringlength;
        float[][][] ringpoints;
        float[][][][] quadringpoints;
        
        /**
         * px must be at least 2; with 1, the spring array would have a negative size and the
         * spacing would divide by zero.
         */
        Stringit(Model m, ParticleA a, ParticleA b, int px, float factor){
            weights = new ParticleA[3000];
            weightSpring = new SpringA[3000];
            iterate = 0;
           
            stringFactor = factor;
            pnum = px;
            parent = m;
            compressFlag = false;
            sPart = new ParticleA[pnum];
            sSprings = new SpringA[pnum-1];
            
            //struct[springnum][numberofpoints][x:0, y:1, z:2]
            ringpoints = new float[pnum][11][3];
            
            //struct [springnum][corner][top/bottom][x:0, y:1, z:2]
            quadringpoints = new float[pnum][4][2][3];
            
            // Loads the font again and makes it the current text font for all later drawing.
            metaBold = loadFont("Myriad-CnWeb-14.vlw");
            textFont(metaBold, 14);
            // The first bisection bracket is 0 to 20, with al in the middle.
            al = 10.0f;
            upperBound = 20.0f;
            lowerBound = 0.0f;
            lastLength = 0.0f;
            
            sPart[0] = a;
            sPart[pnum-1] = b;
            float x1 = (float)a.pos[0];
            float y1 = (float)a.pos[1];
            float z1 = (float)a.pos[2];
            float x2 = (float)b.pos[0];
            float y2 = (float)b.pos[1];
            float z2 = (float)b.pos[2];
            
            float deltaX = x2-x1;
            float deltaY = y2-y1;
            float deltaZ = z2-z1;
            // Rest length per segment is the straight distance / (pnum-1) × factor. Endpoints 100
            // apart with 5 nodes and a factor of 1.5 give 37.5, and the stored total becomes 37.5
            // × 5 = 187.5.
            float stringlength = sqrt((deltaX*deltaX) +  (deltaY*deltaY) +  (deltaZ*deltaZ));
            stringlength = (stringlength/(pnum-1))*stringFactor;
            this.stringlength = stringlength*pnum;
            
            float dX, dY, dZ;
            
            if (deltaX != 0) dX = deltaX/(pnum-1);
            else dX = 0;
            if (deltaY != 0) dY = deltaY/(pnum-1);
            else dY = 0;
            if (deltaZ != 0) dZ = deltaZ/(pnum-1);
            else dZ = 0; 
            
            // Interior points start evenly spaced on the straight line between the ends.
            for (int i = 1; i < pnum-1; i++){  sPart[i] = new ParticleA(parent.system, x1 + (dX*i), y1 + (dY*i), z1 + (dZ*i));}
            
            // All pnum particles are registered, including the two endpoints, which are usually
            // already in the system as grid points or parts of other strings.
            for (int i = 0; i < pnum; i++){
                parent.system.addParticleA(sPart[i]);
            }
            
            for (int i = 1; i < pnum; i++){
              // r and the final restLength are the scaled segment length. With a factor above 1,
              // each spring starts shorter than its rest length.
              sSprings[i-1] = new SpringA(sPart[i-1], sPart[i], stringlength, parent, parent.system, this);
              sSprings[i-1].restLength = stringlength;
              parent.system.addSpring(sSprings[i-1]);
            }
        }
        
        
        /**
         * Matches by reference across this string's springs; stringSnap uses it to map a hovered
         * spring back to its string.
         */
        public boolean contains(SpringA s){
            for (int i = 0; i < sSprings.length; i++){
                if (s == sSprings[i]) return true; 
            }
            return false;

        }
        
        
        /**
         * Resets every spring's rest length from the current endpoint distance, using the same
         * formula as the constructor.
         */
        public void updateStringLength(){
               float oX = (float)sPart[0].pos[0];
               float oY = (float)sPart[0].pos[1];
               float oZ = (float)sPart[0].pos[2];
               float x2 = (float)sPart[pnum-1].pos[0];
               float y2 = (float)sPart[pnum-1].pos[1];
               float z2 = (float)sPart[pnum-1].pos[2];
               
               float deltaX = x2-oX;
               float deltaY = y2-oY;
               float deltaZ = z2-oZ;
               float stringlength = sqrt((deltaX*deltaX) +  (deltaY*deltaY) +  (deltaZ*deltaZ));
               stringlength = (stringlength/(pnum-1))*stringFactor;
 
               for (int i = 1; i < pnum; i++){
                      if (i!=0){ sSprings[i-1].restLength = stringlength;
                      }
               }
            
          }
        
        
        /**
         * Only acts when loft is 1. It draws a quad band between ring i and ring i+1 for each pair
         * of neighbouring points kk and kk+1, using 10 of the 11 ring points, plus one line along
         * each band edge.
         */
        public void loft(){
            if (loft == 1){ 
            
             for (int i=0; i<pnum-1; i++){
                 for (int kk = 0; kk < 10; kk++){
                     beginShape(QUADS);
                     vertex(ringpoints[i][kk][0], ringpoints[i][kk][1], ringpoints[i][kk][2]);
                     vertex(ringpoints[i+1][kk][0], ringpoints[i+1][kk][1], ringpoints[i+1][kk][2]);
                     vertex(ringpoints[i+1][kk+1][0], ringpoints[i+1][kk+1][1], ringpoints[i+1][kk+1][2]);
                     vertex(ringpoints[i][kk+1][0], ringpoints[i][kk+1][1], ringpoints[i][kk+1][2]);
                     endShape();
                     line(ringpoints[i][kk][0], ringpoints[i][kk][1], ringpoints[i][kk][2],ringpoints[i+1][kk][0], ringpoints[i+1][kk][1], ringpoints[i+1][kk][2]);
                 }
             }
            }
        }
        
        
        /**
         * The standard hyperbolic definitions, computed with base 2.7182817; tanh is sinh/cosh.
         */
        public float cosh(float x){
            return .5f * (pow(2.7182817f, x) + pow(2.7182817f, -x));
        }
        
        public float sinh(float x){
            return .5f * (pow(2.7182817f, x) - pow(2.7182817f, -x));
        }
        
        public float tanh(float x){
            return sinh(x)/cosh(x);
        }
        
        
        /**
         * Runs every frame inside the camera transform. The steps are: sum the current spring
         * lengths, record each spring's horizontal offset from the first particle, move al one
         * bisection step, draw the catenary for level ends, then build and draw the section
         * geometry for the current loft.
         */
        public void draw(){
            float summedLength = 0;
            // For each spring start: [0] is the horizontal distance from sPart[0], [1] dx, [2] dz
            // and [3] dy.
            float[][] xpos = new float[sSprings.length+2][4];
            
            for (int i = 0; i < sSprings.length; i++){
                summedLength+= sSprings[i].getLength();
                
                float p0x = (float)(sSprings[0].a.pos[0]);
                float p0y = (float)(sSprings[0].a.pos[1]);
                float p0z = (float)(sSprings[0].a.pos[2]);
                
                float p1x = (float)(sSprings[i].a.pos[0]);
                float p1y = (float)(sSprings[i].a.pos[1]);
                float p1z = (float)(sSprings[i].a.pos[2]);
                
                float hx = p1x-p0x;
                float hy = p1y-p0y;
                float hz = p1z-p0z;
                
                // Horizontal distance only, ignoring y; xpos[i][0] becomes the position along the
                // span.
                xpos[i][0] = sqrt(hx*hx + hz*hz);
                xpos[i][1] = hx;
                xpos[i][2] = hz;
                xpos[i][3] = hy;
            }
            // From here on, stringlength is the actual current length, which the bisection
            // compares with catenaryLength.
            stringlength = summedLength;
            
            float sx = (float)(sPart[0].pos[0]);
            float sy = (float)(sPart[0].pos[1]);
            float sz = (float)(sPart[0].pos[2]);
            
            float sx1 = (float)(sPart[pnum-1].pos[0]);
            float sy1 = (float)(sPart[pnum-1].pos[1]);
            float sz1 = (float)(sPart[pnum-1].pos[2]);
            
              float hx = sx1-sx;
              float hy = sy1-sy;
              float hz = sz1-sz;
              
              // lengthes is the horizontal span between the ends and hy their vertical difference.
              // hy == 0 selects the level-end formula.
              float lengthes = sqrt((hx*hx) + (hz*hz));
                 
              // The drawn curve uses 100 equal horizontal steps across the span.
              float forStepX = hx/100;
              float forStepZ = hz/100;
              
              float catenaryLength;
              float exc = 0.0f;
              //catenary
              if (hy == 0){
              // Level ends: catenaryLength is the catenary length estimate for parameter al over
              // the horizontal span.
              catenaryLength =  2*(abs(lengthes)/TWO_PI)*(al*0.5f*(pow(2.7182817f, PI/al) - pow(2.7182817f, -PI/al)));
              }
              else {
                // For uneven ends, the drop enters through 1/tanh(hy/summedLength). exc keeps the
                // horizontal shift that tapAng uses below.
                catenaryLength = abs(lengthes)/TWO_PI*(al*sinh((lengthes/(2*al)) + pow(tanh(hy/summedLength),-1)) + 
                 al*sinh((100/(2*al)) - pow(tanh(hy/summedLength),-1)));
                exc = al*((lengthes/(2*al)) + pow(tanh(hy/summedLength),-1));
              }  
              
              
              // bisect the catenary parameter towards the current string length
              if (stringlength <= catenaryLength){
                   // al moves to the midpoint of its bracket. From al = 10 with bounds 0 and 20, a
                   // string no longer than catenaryLength gives lowerBound 10 and al 15; a longer
                   // one gives upperBound 10 and al 5.
                   lowerBound = al;
                   al = lowerBound + ((upperBound - lowerBound)/2);
                   }
              else{
                upperBound = al;
                al = upperBound - ((upperBound - lowerBound)/2);
                }
              // Every frame the bracket opens by 0.1% on each side, so al can move outside a
              // bracket that has become too tight.
              upperBound*=1.001f;
              lowerBound*=0.999f;
              // A growth of more than 0.1% widens the upper bound by 20%. At length 200 with
              // lastLength 199, the change of 1 exceeds 0.2, so it triggers.
              if (stringlength - lastLength > 0.001f * (stringlength)){
                  upperBound*=1.2f;
                  lastLength = stringlength;
              }
              // A shrink of more than 0.1% lowers the lower bound by 20%.
              if (stringlength - lastLength < -(0.001f * stringlength)){
                  lowerBound*=0.8f;
                  lastLength = stringlength;
              }
              
              float angleStep;

              float origined = 0;
 
              angleStep = TWO_PI/100.0f;
              
              // With level ends exc is 0, so tapAng = π and b runs from -π to about π, with b = 0
              // at step 50, the middle of the span.
              float tapAng = ((lengthes) - exc)/lengthes * PI;
              // origined is replaced on the first step by that point's height offset, so the curve
              // is shifted to start at sy.
              origined = -1000;
              // Steps 0 to 98; segments are drawn from step 1 on, so 98 segments show.
              for (float i = 0; i<99f; i+=1f){
                  float b = i*angleStep - tapAng;
                  float b1 = (i+1)*angleStep - tapAng;
                  float X = (forStepX*i)+sx;
                  float X1 = (forStepX*(i+1))+sx;
                  float Y = abs(lengthes)/TWO_PI*(-0.5f*al*(pow(2.7182817f, b/al) + pow(2.7182817f, -b/al))) + sy;
                  float Y1 = abs(lengthes)/TWO_PI*(-0.5f*al*(pow(2.7182817f, b1/al) + pow(2.7182817f, -b1/al))) + sy;
               
              if (i == 0) origined = (Y-sy);
              
              float Z = (forStepZ*i) + sz;
              float Z1 = (forStepZ*(i+1)) + sz;
              
              // Only level strings draw the reference catenary.
              if (i>=1 && hy == 0){
                  stroke(.5f, .5f, .3f);
                  line(X, Y-origined, Z, X1, Y1-origined, Z1);
               }
            }//catenary end
           
            for (int i = 0; i < sSprings.length-1; i++){
                float b = TWO_PI*(xpos[i][0]/lengthes) - tapAng;
                float b1 = TWO_PI*(xpos[i+1][0]/lengthes) - tapAng;
                float Y = abs(lengthes)/TWO_PI*(-0.5f*al*(pow(2.7182817f, b/al) + pow(2.7182817f, -b/al))) + sy;
                float Y1 = abs(lengthes)/TWO_PI*(-0.5f*al*(pow(2.7182817f, b1/al) + pow(2.7182817f, -b1/al))) + sy;
                if (i == 0) origined = Y-sy;
                if (i>=1 && hy == 0) stroke(.9f,.7f,.5f);
            }
            
            // quadpoints keeps one ring of four corners per spring start plus a closing ring at
            // the far end. boxpoints keeps eight corners per spring: 0 to 3 at the near fraction
            // and 4 to 7 at the far one.
            float[][][] quadpoints = new float[sSprings.length+1][4][3];
            float[][][] boxpoints = new float[sSprings.length*2][8][3];
            for (int i = 0; i < sSprings.length; i++){
               // loft 2 draws a box per spring through a local transform, and records its corners
               // in quadringpoints using model coordinates.
               if (loft == 2){
                  ParticleA a = sSprings[i].a;
                  ParticleA b = sSprings[i].b;
                  // heading turns about y toward the far end in the x–z plane. tiltAngle then tips
                  // local y from vertical toward the spring, so local y runs along it.
                  float heading = atan2((float)b.pos[0] - (float)a.pos[0], (float)b.pos[2] - (float)a.pos[2]);
                  float stringlengthX = sqrt(((float)b.pos[0] - (float)a.pos[0])*((float)b.pos[0] - (float)a.pos[0]) + ((float)b.pos[2] - (float)a.pos[2])*((float)b.pos[2] - (float)a.pos[2]));
                  // This overwrites springlength with the horizontal length only, which then sizes
                  // the box.
                  sSprings[i].springlength = stringlengthX;
                  float tiltAngle = atan2(stringlengthX, (float)b.pos[1] - (float)a.pos[1]);
                  float tapT, tapE;
                  //if end point but only one Spring
                  if (i == 0 && i == sSprings.length-1){ tapT = -0.01f; tapE = 1.01f;}
                  else if (i == 0){ tapT = 0.01f; tapE = 0.9f;} //start point   
                  else if (i == sSprings.length-1){ tapE = 1.01f; tapT = 0.1f;}
                  else {tapT = 0.1f; tapE = 0.9f;}
                  
                  pushMatrix();
                  translate((float)a.pos[0], (float)a.pos[1], (float)a.pos[2]);
                  rotateY(heading);
                  rotateX(tiltAngle);
                  // Moves to the middle of the spring, so the box is centered on it.
                  translate(0, sSprings[i].springlength*0.5f, 0);
                  // The box is 2·sectionlength wide and deep, and 80% of springlength long.
                  box(sSprings[i].sectionlength*2, sSprings[i].springlength*0.8f, sSprings[i].sectionlength*2);
                  
                  // modelX, modelY and modelZ give the corner's position before the camera is
                  // applied. Index [i][corner][0] is the bottom ring.
                  quadringpoints[i][0][0][0] = modelX(sSprings[i].sectionlength, 0.0f, sSprings[i].sectionlength);
                  quadringpoints[i][0][0][1] = modelY(sSprings[i].sectionlength, 0.0f, sSprings[i].sectionlength);
                  quadringpoints[i][0][0][2] = modelZ(sSprings[i].sectionlength, 0.0f, sSprings[i].sectionlength);
                  
                  quadringpoints[i][1][0][0] = modelX(-sSprings[i].sectionlength, 0.0f, sSprings[i].sectionlength);
                  quadringpoints[i][1][0][1] = modelY(-sSprings[i].sectionlength, 0.0f, sSprings[i].sectionlength);
                  quadringpoints[i][1][0][2] = modelZ(-sSprings[i].sectionlength, 0.0f, sSprings[i].sectionlength);
                  
                  quadringpoints[i][2][0][0] = modelX(-sSprings[i].sectionlength, 0.0f, -sSprings[i].sectionlength);
                  quadringpoints[i][2][0][1] = modelY(-sSprings[i].sectionlength, 0.0f, -sSprings[i].sectionlength);
                  quadringpoints[i][2][0][2] = modelZ(-sSprings[i].sectionlength, 0.0f, -sSprings[i].sectionlength);
                  
                  quadringpoints[i][3][0][0] = modelX(sSprings[i].sectionlength, 0.0f, -sSprings[i].sectionlength);
                  quadringpoints[i][3][0][1] = modelY(sSprings[i].sectionlength, 0.0f, -sSprings[i].sectionlength);
                  quadringpoints[i][3][0][2] = modelZ(sSprings[i].sectionlength, 0.0f, -sSprings[i].sectionlength);
                  
                  // The top ring sits at tapE along the local axis; tapE is 1.01 for the last
                  // spring and 0.9 for the others.
                  quadringpoints[i][0][1][0] = modelX(sSprings[i].sectionlength, sSprings[i].springlength*tapE, sSprings[i].sectionlength);
                  quadringpoints[i][0][1][1] = modelY(sSprings[i].sectionlength, sSprings[i].springlength*tapE, sSprings[i].sectionlength);
                  quadringpoints[i][0][1][2] = modelZ(sSprings[i].sectionlength, sSprings[i].springlength*tapE, sSprings[i].sectionlength);
                  
                  quadringpoints[i][1][1][0] = modelX(-sSprings[i].sectionlength, sSprings[i].springlength*tapE, sSprings[i].sectionlength);
                  quadringpoints[i][1][1][1] = modelY(-sSprings[i].sectionlength, sSprings[i].springlength*tapE, sSprings[i].sectionlength);
                  quadringpoints[i][1][1][2] = modelZ(-sSprings[i].sectionlength, sSprings[i].springlength*tapE, sSprings[i].sectionlength);
                  
                  quadringpoints[i][2][1][0] = modelX(-sSprings[i].sectionlength, sSprings[i].springlength*tapE, -sSprings[i].sectionlength);
                  quadringpoints[i][2][1][1] = modelY(-sSprings[i].sectionlength, sSprings[i].springlength*tapE, -sSprings[i].sectionlength);
                  quadringpoints[i][2][1][2] = modelZ(-sSprings[i].sectionlength, sSprings[i].springlength*tapE, -sSprings[i].sectionlength);
                  
                  quadringpoints[i][3][1][0] = modelX(sSprings[i].sectionlength, sSprings[i].springlength*tapE, -sSprings[i].sectionlength);
                  quadringpoints[i][3][1][1] = modelY(sSprings[i].sectionlength, sSprings[i].springlength*tapE, -sSprings[i].sectionlength);
                  quadringpoints[i][3][1][2] = modelZ(sSprings[i].sectionlength, sSprings[i].springlength*tapE, -sSprings[i].sectionlength);
                  
                  popMatrix();
                  
               }
               else if (loft == 3 && sSprings.length > 1){
                   // loft 3 builds an eight-corner box around each spring. The sideways axis norm
                   // and the in-plane axis normCp come from the spring's direction and a
                   // neighbour's, and both are scaled to sectionlength.
                   ParticleA a = sSprings[i].a;
                   ParticleA b = sSprings[i].b;
                   float deltaX1 = (float)a.pos[0]-(float)b.pos[0];
                   float deltaY1 = (float)a.pos[1]-(float)b.pos[1];
                   float deltaZ1 = (float)a.pos[2]-(float)b.pos[2];
                   sSprings[i].springlength = (float)Math.sqrt((deltaX1*deltaX1) +  (deltaY1*deltaY1) +  (deltaZ1*deltaZ1));
                   
                   // box start and end as fractions of the spring
                   float tapT, tapE;
                   // The fractions along the spring where the box starts and ends. The first box
                   // runs 0 to 0.9, middle ones 0.1 to 0.9 and the last 0.1 to 1.0, leaving gaps
                   // that the connector strips below close.
                   if (i == 0 && i == sSprings.length-1){ tapT = 0.0f; tapE = 1.0f;}
                   else if (i == 0){ tapT = 0.0f; tapE = 0.9f;}
                   else if (i == sSprings.length-1){ tapE = 1.0f; tapT = 0.1f;}
                   else {tapT = 0.1f; tapE = 0.9f;}
                   
                   float[] dir = new float[3];
                   float[] prev = new float[3];
                   float[] check = new float[3];
                   float[] d1 = new float[3];
                   float[] d2 = new float[3];
                   dir[0] = (float)(b.pos[0]-a.pos[0]);
                   dir[1] = (float)(b.pos[1]-a.pos[1]);
                   dir[2] = (float)(b.pos[2]-a.pos[2]);
                   float[] vec1, vec2;
                   
                   if (i == 0){
                        // The first spring has no earlier neighbour, so it uses the vector from
                        // its start to the far end of the second spring; the loft 3 guard ensures
                        // a second spring exists.
                        prev[0] = (float)(sSprings[1].b.pos[0]-a.pos[0]);
                        prev[1] = (float)(sSprings[1].b.pos[1]-a.pos[1]);
                        prev[2] = (float)(sSprings[1].b.pos[2]-a.pos[2]);
                        // d1 and d2 must be taken here, before normalize(dir) further down.
                        // normalize rescales dir in place to unit length, and after that the box
                        // ends would no longer scale with the spring.
                        d1[0] = dir[0]*tapT;
                        d1[1] = dir[1]*tapT;
                        d1[2] = dir[2]*tapT;
                        d2[0] = dir[0]*tapE;
                        d2[1] = dir[1]*tapE;
                        d2[2] = dir[2]*tapE;
                        vec1 = normalize(dir);
                        vec2 = normalize(prev);
                        check[0] = vec1[0]+vec2[0];
                        check[1] = vec1[1]+vec2[1];
                        check[2] = vec1[2]+vec2[2];
                        // These checks keep the cross product from zero length. If the directions
                        // are opposite, vec2 is nudged; if they are equal, it is flipped and
                        // nudged. For vec1 = vec2 = (0,1,0), vec2 becomes (0.0001,-1,0) and cross
                        // gives (0,0,-1) instead of NaN.
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) vec2[0] += 0.0001f;
                        check[0] = vec1[0]-vec2[0];
                        check[1] = vec1[1]-vec2[1];
                        check[2] = vec1[2]-vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            vec2[0] *= -1;
                            vec2[1] *= -1;
                            vec2[2] *= -1;
                            vec2[0] += 0.0001f;
                        }
                        // norm is perpendicular to the plane of the two directions. up = norm ×
                        // vec1 then lies in that plane at right angles to the spring.
                        float[] norm = cross(vec1, vec2);
                        float[] up = cross(norm, vec1);
                        float[] normCp = normalize(up);
                        normCp[0] *= sSprings[i].sectionlength;
                        normCp[1] *= sSprings[i].sectionlength;
                        normCp[2] *= sSprings[i].sectionlength;
                        norm[0] *= sSprings[i].sectionlength;
                        norm[1] *= sSprings[i].sectionlength;
                        norm[2] *= sSprings[i].sectionlength;
                        
                        // Corners 0 to 3 go around the near end in the order (+norm,+up),
                        // (+norm,-up), (-norm,-up), (-norm,+up); corners 4 to 7 repeat that order
                        // at the far end, which the quad strips rely on.
                        boxpoints[i][0][0] = (float)a.pos[0] + d1[0] + norm[0] + normCp[0];
                        boxpoints[i][0][1] = (float)a.pos[1] + d1[1] + norm[1] + normCp[1];
                        boxpoints[i][0][2] = (float)a.pos[2] + d1[2] + norm[2] + normCp[2];
                        boxpoints[i][1][0] = (float)a.pos[0] + d1[0] + norm[0] - normCp[0];
                        boxpoints[i][1][1] = (float)a.pos[1] + d1[1] + norm[1] - normCp[1];
                        boxpoints[i][1][2] = (float)a.pos[2] + d1[2] + norm[2] - normCp[2];
                        boxpoints[i][2][0] = (float)a.pos[0] + d1[0] - norm[0] - normCp[0];
                        boxpoints[i][2][1] = (float)a.pos[1] + d1[1] - norm[1] - normCp[1];
                        boxpoints[i][2][2] = (float)a.pos[2] + d1[2] - norm[2] - normCp[2];
                        boxpoints[i][3][0] = (float)a.pos[0] + d1[0] - norm[0] + normCp[0];
                        boxpoints[i][3][1] = (float)a.pos[1] + d1[1] - norm[1] + normCp[1];
                        boxpoints[i][3][2] = (float)a.pos[2] + d1[2] - norm[2] + normCp[2];
                        boxpoints[i][4][0] = (float)a.pos[0] + d2[0] + norm[0] + normCp[0];
                        boxpoints[i][4][1] = (float)a.pos[1] + d2[1] + norm[1] + normCp[1];
                        boxpoints[i][4][2] = (float)a.pos[2] + d2[2] + norm[2] + normCp[2];
                        boxpoints[i][5][0] = (float)a.pos[0] + d2[0] + norm[0] - normCp[0];
                        boxpoints[i][5][1] = (float)a.pos[1] + d2[1] + norm[1] - normCp[1];
                        boxpoints[i][5][2] = (float)a.pos[2] + d2[2] + norm[2] - normCp[2];
                        boxpoints[i][6][0] = (float)a.pos[0] + d2[0] - norm[0] - normCp[0];
                        boxpoints[i][6][1] = (float)a.pos[1] + d2[1] - norm[1] - normCp[1];
                        boxpoints[i][6][2] = (float)a.pos[2] + d2[2] - norm[2] - normCp[2];
                        boxpoints[i][7][0] = (float)a.pos[0] + d2[0] - norm[0] + normCp[0];
                        boxpoints[i][7][1] = (float)a.pos[1] + d2[1] - norm[1] + normCp[1];
                        boxpoints[i][7][2] = (float)a.pos[2] + d2[2] - norm[2] + normCp[2];
                   }
                   else if (i == sSprings.length-1 && sSprings.length != 1){
                        // The tiny x offset on prev keeps it from being exactly parallel to dir
                        // for a straight chain.
                        prev[0] = (float)(sSprings[i-1].a.pos[0]-a.pos[0])+0.0001f;
                        prev[1] = (float)(sSprings[i-1].a.pos[1]-a.pos[1]);
                        prev[2] = (float)(sSprings[i-1].a.pos[2]-a.pos[2]);
                        // As in the first branch, the offsets along the spring are read from dir
                        // before normalize rescales it in place.
                        d1[0] = dir[0]*tapT;
                        d1[1] = dir[1]*tapT;
                        d1[2] = dir[2]*tapT;
                        d2[0] = dir[0]*tapE;
                        d2[1] = dir[1]*tapE;
                        d2[2] = dir[2]*tapE;
                        float[] dirN = normalize(dir);
                        float[] prevN = normalize(prev);
                        check[0] = dirN[0]+prevN[0];
                        check[1] = dirN[1]+prevN[1];
                        check[2] = dirN[2]+prevN[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) prevN[0] += 0.0001f;
                        check[0] = dirN[0]-prevN[0];
                        check[1] = dirN[1]-prevN[1];
                        check[2] = dirN[2]-prevN[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            prevN[0] *= -1;
                            prevN[1] *= -1;
                            prevN[2] *= -1;
                            prevN[0] += 0.0001f;
                        }
                        float[] norm = cross(dirN, prevN);
                        // For the last spring, the in-plane axis is perpendicular to norm and to
                        // the difference of the two unit directions, instead of to the spring
                        // itself.
                        float[] diff = sub(dirN, prevN);
                        float[] up = cross(norm, diff);
                        float[] normCp = normalize(up);
                        norm[0] *= sSprings[i].sectionlength;
                        norm[1] *= sSprings[i].sectionlength;
                        norm[2] *= sSprings[i].sectionlength;
                        normCp[0] *= sSprings[i].sectionlength;
                        normCp[1] *= sSprings[i].sectionlength;
                        normCp[2] *= sSprings[i].sectionlength;
                        
                        boxpoints[i][0][0] = (float)a.pos[0] + d1[0] + norm[0] + normCp[0];
                        boxpoints[i][0][1] = (float)a.pos[1] + d1[1] + norm[1] + normCp[1];
                        boxpoints[i][0][2] = (float)a.pos[2] + d1[2] + norm[2] + normCp[2];
                        boxpoints[i][1][0] = (float)a.pos[0] + d1[0] + norm[0] - normCp[0];
                        boxpoints[i][1][1] = (float)a.pos[1] + d1[1] + norm[1] - normCp[1];
                        boxpoints[i][1][2] = (float)a.pos[2] + d1[2] + norm[2] - normCp[2];
                        boxpoints[i][2][0] = (float)a.pos[0] + d1[0] - norm[0] - normCp[0];
                        boxpoints[i][2][1] = (float)a.pos[1] + d1[1] - norm[1] - normCp[1];
                        boxpoints[i][2][2] = (float)a.pos[2] + d1[2] - norm[2] - normCp[2];
                        boxpoints[i][3][0] = (float)a.pos[0] + d1[0] - norm[0] + normCp[0];
                        boxpoints[i][3][1] = (float)a.pos[1] + d1[1] - norm[1] + normCp[1];
                        boxpoints[i][3][2] = (float)a.pos[2] + d1[2] - norm[2] + normCp[2];
                        boxpoints[i][4][0] = (float)a.pos[0] + d2[0] + norm[0] + normCp[0];
                        boxpoints[i][4][1] = (float)a.pos[1] + d2[1] + norm[1] + normCp[1];
                        boxpoints[i][4][2] = (float)a.pos[2] + d2[2] + norm[2] + normCp[2];
                        boxpoints[i][5][0] = (float)a.pos[0] + d2[0] + norm[0] - normCp[0];
                        boxpoints[i][5][1] = (float)a.pos[1] + d2[1] + norm[1] - normCp[1];
                        boxpoints[i][5][2] = (float)a.pos[2] + d2[2] + norm[2] - normCp[2];
                        boxpoints[i][6][0] = (float)a.pos[0] + d2[0] - norm[0] - normCp[0];
                        boxpoints[i][6][1] = (float)a.pos[1] + d2[1] - norm[1] - normCp[1];
                        boxpoints[i][6][2] = (float)a.pos[2] + d2[2] - norm[2] - normCp[2];
                        boxpoints[i][7][0] = (float)a.pos[0] + d2[0] - norm[0] + normCp[0];
                        boxpoints[i][7][1] = (float)a.pos[1] + d2[1] - norm[1] + normCp[1];
                        boxpoints[i][7][2] = (float)a.pos[2] + d2[2] - norm[2] + normCp[2];
                        
                        // Computes a frame at the far end of the last spring, from its end toward
                        // the start of the previous spring and toward its own start.
                        dirN[0] = (float)(sSprings[i-1].a.pos[0]-b.pos[0]);
                        dirN[1] = (float)(sSprings[i-1].a.pos[1]-b.pos[1]);
                        dirN[2] = (float)(sSprings[i-1].a.pos[2]-b.pos[2]);
                        prevN[0] = (float)(a.pos[0]-b.pos[0]);
                        prevN[1] = (float)(a.pos[1]-b.pos[1]);
                        prevN[2] = (float)(a.pos[2]-b.pos[2]);
                        vec1 = normalize(dirN);
                        vec2 = normalize(prevN);
                        check[0] = vec1[0]+vec2[0];
                        check[1] = vec1[1]+vec2[1];
                        check[2] = vec1[2]+vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) vec2[0] += 0.0001f;
                        check[0] = vec1[0]-vec2[0];
                        check[1] = vec1[1]-vec2[1];
                        check[2] = vec1[2]-vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            vec1[0] *= -1;
                            vec1[1] *= -1;
                            vec1[2] *= -1;
                            vec1[0] += 0.0001f;
                        }
                        float[] endNorm = cross(vec1, vec2);
                        float[] endUp = cross(vec2, endNorm);
                        float[] endNormCp = normalize(endUp);
                        endNorm[0] *= sSprings[i].sectionlength;
                        endNorm[1] *= sSprings[i].sectionlength;
                        endNorm[2] *= sSprings[i].sectionlength;
                        endNormCp[0] *= sSprings[i].sectionlength;
                        endNormCp[1] *= sSprings[i].sectionlength;
                        endNormCp[2] *= sSprings[i].sectionlength;
                   }
                   else{
                        // Middle springs use the vector back to the start of the previous spring
                        // as the neighbour direction.
                        prev[0] = (float)(sSprings[i-1].a.pos[0]-a.pos[0]);
                        prev[1] = (float)(sSprings[i-1].a.pos[1]-a.pos[1]);
                        prev[2] = (float)(sSprings[i-1].a.pos[2]-a.pos[2]);
                        // Same order rule: d1 and d2 come from the full-length dir before normalize
                        // makes it unit length.
                        d1[0] = dir[0]*tapT;
                        d1[1] = dir[1]*tapT;
                        d1[2] = dir[2]*tapT;
                        d2[0] = dir[0]*tapE;
                        d2[1] = dir[1]*tapE;
                        d2[2] = dir[2]*tapE;
                        vec1 = normalize(dir);
                        vec2 = normalize(prev);
                        check[0] = vec1[0]+vec2[0];
                        check[1] = vec1[1]+vec2[1];
                        check[2] = vec1[2]+vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) vec2[0] += 0.0001f;
                        check[0] = vec1[0]-vec2[0];
                        check[1] = vec1[1]-vec2[1];
                        check[2] = vec1[2]-vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            vec2[0] *= -1;
                            vec2[1] *= -1;
                            vec2[2] *= -1;
                            vec2[0] += 0.0001f;
                        }
                        // norm is scaled before the in-plane axis is formed. normalize then brings
                        // up back to unit length, so the scaling does not affect its direction.
                        float[] norm = cross(vec1, vec2);
                        norm[0] *= sSprings[i].sectionlength;
                        norm[1] *= sSprings[i].sectionlength;
                        norm[2] *= sSprings[i].sectionlength;
                        float[] up = cross(norm, vec1);
                        float[] normCp = normalize(up);
                        normCp[0] *= sSprings[i].sectionlength;
                        normCp[1] *= sSprings[i].sectionlength;
                        normCp[2] *= sSprings[i].sectionlength;
                        
                        boxpoints[i][0][0] = (float)a.pos[0] + d1[0] + norm[0] + normCp[0];
                        boxpoints[i][0][1] = (float)a.pos[1] + d1[1] + norm[1] + normCp[1];
                        boxpoints[i][0][2] = (float)a.pos[2] + d1[2] + norm[2] + normCp[2];
                        boxpoints[i][1][0] = (float)a.pos[0] + d1[0] + norm[0] - normCp[0];
                        boxpoints[i][1][1] = (float)a.pos[1] + d1[1] + norm[1] - normCp[1];
                        boxpoints[i][1][2] = (float)a.pos[2] + d1[2] + norm[2] - normCp[2];
                        boxpoints[i][2][0] = (float)a.pos[0] + d1[0] - norm[0] - normCp[0];
                        boxpoints[i][2][1] = (float)a.pos[1] + d1[1] - norm[1] - normCp[1];
                        boxpoints[i][2][2] = (float)a.pos[2] + d1[2] - norm[2] - normCp[2];
                        boxpoints[i][3][0] = (float)a.pos[0] + d1[0] - norm[0] + normCp[0];
                        boxpoints[i][3][1] = (float)a.pos[1] + d1[1] - norm[1] + normCp[1];
                        boxpoints[i][3][2] = (float)a.pos[2] + d1[2] - norm[2] + normCp[2];
                        boxpoints[i][4][0] = (float)a.pos[0] + d2[0] + norm[0] + normCp[0];
                        boxpoints[i][4][1] = (float)a.pos[1] + d2[1] + norm[1] + normCp[1];
                        boxpoints[i][4][2] = (float)a.pos[2] + d2[2] + norm[2] + normCp[2];
                        boxpoints[i][5][0] = (float)a.pos[0] + d2[0] + norm[0] - normCp[0];
                        boxpoints[i][5][1] = (float)a.pos[1] + d2[1] + norm[1] - normCp[1];
                        boxpoints[i][5][2] = (float)a.pos[2] + d2[2] + norm[2] - normCp[2];
                        boxpoints[i][6][0] = (float)a.pos[0] + d2[0] - norm[0] - normCp[0];
                        boxpoints[i][6][1] = (float)a.pos[1] + d2[1] - norm[1] - normCp[1];
                        boxpoints[i][6][2] = (float)a.pos[2] + d2[2] - norm[2] - normCp[2];
                        boxpoints[i][7][0] = (float)a.pos[0] + d2[0] - norm[0] + normCp[0];
                        boxpoints[i][7][1] = (float)a.pos[1] + d2[1] - norm[1] + normCp[1];
                        boxpoints[i][7][2] = (float)a.pos[2] + d2[2] - norm[2] + normCp[2];
                   }
                   
                  stroke(255, 30, 30);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], (float)a.pos[0]+vec1[0], (float)a.pos[1]+vec1[0], (float)a.pos[2]+vec1[0]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], (float)a.pos[0]+vec2[0], (float)a.pos[1]+vec2[0], (float)a.pos[2]+vec2[0]);
                  
                  // Red spokes from the spring start to each of the eight corners show the frame
                  // being built.
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][0][0], boxpoints[i][0][1], boxpoints[i][0][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][1][0], boxpoints[i][1][1], boxpoints[i][1][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][2][0], boxpoints[i][2][1], boxpoints[i][2][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][3][0], boxpoints[i][3][1], boxpoints[i][3][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][4][0], boxpoints[i][4][1], boxpoints[i][4][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][5][0], boxpoints[i][5][1], boxpoints[i][5][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][6][0], boxpoints[i][6][1], boxpoints[i][6][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], boxpoints[i][7][0], boxpoints[i][7][1], boxpoints[i][7][2]);
               }
               else if (loft == 4 && sSprings.length > 1){
                   // loft 4 builds one square ring at each spring start, and for the last spring
                   // another at its end; after the loop the rings are joined into a tube.
                   ParticleA a = sSprings[i].a;
                   ParticleA b = sSprings[i].b;
                   float deltaX1 = (float)a.pos[0]-(float)b.pos[0];
                   float deltaY1 = (float)a.pos[1]-(float)b.pos[1];
                   float deltaZ1 = (float)a.pos[2]-(float)b.pos[2];
                   sSprings[i].springlength = (float)Math.sqrt((deltaX1*deltaX1) +  (deltaY1*deltaY1) +  (deltaZ1*deltaZ1));
                   
                   float tapT, tapE;
                   if (i == 0 && i == sSprings.length-1){ tapT = -0.01f; tapE = 1.02f;}
                   else if (i == 0){ tapT = -0.01f; tapE = 0.91f;}
                   else if (i == sSprings.length-1){ tapT = 0.91f; tapE = 0.1f;}
                   else {tapT = 0.1f; tapE = 0.8f;}
                   
                   float[] dir = new float[3];
                   float[] prev = new float[3];
                   float[] check = new float[3];
                   dir[0] = (float)(b.pos[0]-a.pos[0]);
                   dir[1] = (float)(b.pos[1]-a.pos[1]);
                   dir[2] = (float)(b.pos[2]-a.pos[2]);
                   // normalize works in place, so dir itself becomes the unit direction here.
                   float[] vec1 = normalize(dir);
                   float[] vec2;
                   
                   if (i == 0){
                        // As in loft 3, the first spring looks ahead to the far end of the second
                        // spring.
                        prev[0] = (float)(sSprings[1].b.pos[0]-a.pos[0]);
                        prev[1] = (float)(sSprings[1].b.pos[1]-a.pos[1]);
                        prev[2] = (float)(sSprings[1].b.pos[2]-a.pos[2]);
                        vec2 = normalize(prev);
                        check[0] = vec1[0]+vec2[0];
                        check[1] = vec1[1]+vec2[1];
                        check[2] = vec1[2]+vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) vec2[0] += 0.0001f;
                        check[0] = vec1[0]-vec2[0];
                        check[1] = vec1[1]-vec2[1];
                        check[2] = vec1[2]-vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            vec2[0] *= -1;
                            vec2[1] *= -1;
                            vec2[2] *= -1;
                            vec2[0] += 0.0001f;
                        }
                        float[] norm = cross(vec1, vec2);
                        float[] up1 = cross(norm, vec1);
                        float[] up2 = cross(norm, vec2);
                        // up1 and up2 are the in-plane perpendiculars of the two directions. Their
                        // sum bisects them, so the ring sits halfway between the two springs'
                        // directions.
                        float[] upSum = add(up1, up2);
                        float[] normCp = normalize(upSum);
                        normCp[0] *= sSprings[i].sectionlength;
                        normCp[1] *= sSprings[i].sectionlength;
                        normCp[2] *= sSprings[i].sectionlength;
                        norm[0] *= sSprings[i].sectionlength;
                        norm[1] *= sSprings[i].sectionlength;
                        norm[2] *= sSprings[i].sectionlength;
                        
                        // The ring corners keep the order +norm+up, +norm-up, -norm-up, -norm+up,
                        // so corner k on one ring joins corner k on the next.
                        quadpoints[i][0][0] = (float)a.pos[0] + norm[0] + normCp[0];
                        quadpoints[i][0][1] = (float)a.pos[1] + norm[1] + normCp[1];
                        quadpoints[i][0][2] = (float)a.pos[2] + norm[2] + normCp[2];
                        quadpoints[i][1][0] = (float)a.pos[0] + norm[0] - normCp[0];
                        quadpoints[i][1][1] = (float)a.pos[1] + norm[1] - normCp[1];
                        quadpoints[i][1][2] = (float)a.pos[2] + norm[2] - normCp[2];
                        quadpoints[i][2][0] = (float)a.pos[0] - norm[0] - normCp[0];
                        quadpoints[i][2][1] = (float)a.pos[1] - norm[1] - normCp[1];
                        quadpoints[i][2][2] = (float)a.pos[2] - norm[2] - normCp[2];
                        quadpoints[i][3][0] = (float)a.pos[0] - norm[0] + normCp[0];
                        quadpoints[i][3][1] = (float)a.pos[1] - norm[1] + normCp[1];
                        quadpoints[i][3][2] = (float)a.pos[2] - norm[2] + normCp[2];
                   }
                   else if (i == sSprings.length-1){
                        // The x offset keeps prev from lining up exactly with vec1 on a straight
                        // chain.
                        prev[0] = (float)(sSprings[i-1].a.pos[0]-a.pos[0])+0.0001f;
                        prev[1] = (float)(sSprings[i-1].a.pos[1]-a.pos[1]);
                        prev[2] = (float)(sSprings[i-1].a.pos[2]-a.pos[2]);
                        float[] prevN = normalize(prev);
                        check[0] = vec1[0]+prevN[0];
                        check[1] = vec1[1]+prevN[1];
                        check[2] = vec1[2]+prevN[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) prevN[0] += 0.0001f;
                        check[0] = vec1[0]-prevN[0];
                        check[1] = vec1[1]-prevN[1];
                        check[2] = vec1[2]-prevN[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            prevN[0] *= -1;
                            prevN[1] *= -1;
                            prevN[2] *= -1;
                            prevN[0] += 0.0001f;
                        }
                        // The near ring of the last spring uses the difference-based in-plane
                        // axis, as in loft 3.
                        float[] norm = cross(vec1, prevN);
                        float[] diff = sub(vec1, prevN);
                        float[] up = cross(norm, diff);
                        float[] normCp = normalize(up);
                        norm[0] *= sSprings[i].sectionlength;
                        norm[1] *= sSprings[i].sectionlength;
                        norm[2] *= sSprings[i].sectionlength;
                        normCp[0] *= sSprings[i].sectionlength;
                        normCp[1] *= sSprings[i].sectionlength;
                        normCp[2] *= sSprings[i].sectionlength;
                        
                        quadpoints[i][0][0] = (float)a.pos[0] + norm[0] + normCp[0];
                        quadpoints[i][0][1] = (float)a.pos[1] + norm[1] + normCp[1];
                        quadpoints[i][0][2] = (float)a.pos[2] + norm[2] + normCp[2];
                        quadpoints[i][1][0] = (float)a.pos[0] + norm[0] - normCp[0];
                        quadpoints[i][1][1] = (float)a.pos[1] + norm[1] - normCp[1];
                        quadpoints[i][1][2] = (float)a.pos[2] + norm[2] - normCp[2];
                        quadpoints[i][2][0] = (float)a.pos[0] - norm[0] - normCp[0];
                        quadpoints[i][2][1] = (float)a.pos[1] - norm[1] - normCp[1];
                        quadpoints[i][2][2] = (float)a.pos[2] - norm[2] - normCp[2];
                        quadpoints[i][3][0] = (float)a.pos[0] - norm[0] + normCp[0];
                        quadpoints[i][3][1] = (float)a.pos[1] - norm[1] + normCp[1];
                        quadpoints[i][3][2] = (float)a.pos[2] - norm[2] + normCp[2];
                        
                        // closing quad at the far end of the last spring
                        vec1[0] = (float)(sSprings[i-1].a.pos[0]-b.pos[0]);
                        // The end frame points from the far end toward the previous spring's start
                        // and toward this spring's start.
                        vec1[1] = (float)(sSprings[i-1].a.pos[1]-b.pos[1]);
                        vec1[2] = (float)(sSprings[i-1].a.pos[2]-b.pos[2]);
                        prevN[0] = (float)(a.pos[0]-b.pos[0]);
                        prevN[1] = (float)(a.pos[1]-b.pos[1]);
                        prevN[2] = (float)(a.pos[2]-b.pos[2]);
                        vec1 = normalize(vec1);
                        vec2 = normalize(prevN);
                        check[0] = vec1[0]+vec2[0];
                        check[1] = vec1[1]+vec2[1];
                        check[2] = vec1[2]+vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) vec2[0] += 0.0001f;
                        check[0] = vec1[0]-vec2[0];
                        check[1] = vec1[1]-vec2[1];
                        check[2] = vec1[2]-vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            vec1[0] *= -1;
                            vec1[1] *= -1;
                            vec1[2] *= -1;
                            vec1[0] += 0.0001f;
                        }
                        // endUp lies in the plane of the two end directions, at right angles to
                        // the direction back along the last spring.
                        float[] endNorm = cross(vec1, vec2);
                        float[] endUp = cross(vec2, endNorm);
                        float[] endNormCp = normalize(endUp);
                        endNorm[0] *= sSprings[i].sectionlength;
                        endNorm[1] *= sSprings[i].sectionlength;
                        endNorm[2] *= sSprings[i].sectionlength;
                        endNormCp[0] *= sSprings[i].sectionlength;
                        endNormCp[1] *= sSprings[i].sectionlength;
                        endNormCp[2] *= sSprings[i].sectionlength;
                        
                        // Filling quadpoints[i+1] gives the last tube segment its far ring; the
                        // array has one more ring than there are springs.
                        quadpoints[i+1][0][0] = (float)b.pos[0] + endNorm[0] + endNormCp[0];
                        quadpoints[i+1][0][1] = (float)b.pos[1] + endNorm[1] + endNormCp[1];
                        quadpoints[i+1][0][2] = (float)b.pos[2] + endNorm[2] + endNormCp[2];
                        quadpoints[i+1][1][0] = (float)b.pos[0] + endNorm[0] - endNormCp[0];
                        quadpoints[i+1][1][1] = (float)b.pos[1] + endNorm[1] - endNormCp[1];
                        quadpoints[i+1][1][2] = (float)b.pos[2] + endNorm[2] - endNormCp[2];
                        quadpoints[i+1][2][0] = (float)b.pos[0] - endNorm[0] - endNormCp[0];
                        quadpoints[i+1][2][1] = (float)b.pos[1] - endNorm[1] - endNormCp[1];
                        quadpoints[i+1][2][2] = (float)b.pos[2] - endNorm[2] - endNormCp[2];
                        quadpoints[i+1][3][0] = (float)b.pos[0] - endNorm[0] + endNormCp[0];
                        quadpoints[i+1][3][1] = (float)b.pos[1] - endNorm[1] + endNormCp[1];
                        quadpoints[i+1][3][2] = (float)b.pos[2] - endNorm[2] + endNormCp[2];
                   }
                   else{
                        prev[0] = (float)(sSprings[i-1].a.pos[0]-a.pos[0]);
                        prev[1] = (float)(sSprings[i-1].a.pos[1]-a.pos[1]);
                        prev[2] = (float)(sSprings[i-1].a.pos[2]-a.pos[2]);
                        vec2 = normalize(prev);
                        check[0] = vec1[0]+vec2[0];
                        check[1] = vec1[1]+vec2[1];
                        check[2] = vec1[2]+vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            // Debug output when the two directions are exactly opposite.
                            println("case1");
                            vec2[0] += 0.0001f;
                        }
                        check[0] = vec1[0]-vec2[0];
                        check[1] = vec1[1]-vec2[1];
                        check[2] = vec1[2]-vec2[2];
                        if (sqrt(sq(check[0]) + sq(check[1]) + sq(check[2])) < 0.0001f) {
                            vec2[0] *= -1;
                            vec2[1] *= -1;
                            vec2[2] *= -1;
                            vec2[0] += 0.0001f;
                        }
                        // Same frame as the first spring, with up taken as the bisector of both
                        // in-plane perpendiculars.
                        float[] norm = cross(vec1, vec2);
                        float[] up1 = cross(norm, vec1);
                        float[] up2 = cross(norm, vec2);
                        float[] upSum = add(up1, up2);
                        float[] normCp = normalize(upSum);
                        norm[0] *= sSprings[i].sectionlength;
                        norm[1] *= sSprings[i].sectionlength;
                        norm[2] *= sSprings[i].sectionlength;
                        normCp[0] *= sSprings[i].sectionlength;
                        normCp[1] *= sSprings[i].sectionlength;
                        normCp[2] *= sSprings[i].sectionlength;
                        
                        quadpoints[i][0][0] = (float)a.pos[0] + norm[0] + normCp[0];
                        quadpoints[i][0][1] = (float)a.pos[1] + norm[1] + normCp[1];
                        quadpoints[i][0][2] = (float)a.pos[2] + norm[2] + normCp[2];
                        quadpoints[i][1][0] = (float)a.pos[0] + norm[0] - normCp[0];
                        quadpoints[i][1][1] = (float)a.pos[1] + norm[1] - normCp[1];
                        quadpoints[i][1][2] = (float)a.pos[2] + norm[2] - normCp[2];
                        quadpoints[i][2][0] = (float)a.pos[0] - norm[0] - normCp[0];
                        quadpoints[i][2][1] = (float)a.pos[1] - norm[1] - normCp[1];
                        quadpoints[i][2][2] = (float)a.pos[2] - norm[2] - normCp[2];
                        quadpoints[i][3][0] = (float)a.pos[0] - norm[0] + normCp[0];
                        quadpoints[i][3][1] = (float)a.pos[1] - norm[1] + normCp[1];
                        quadpoints[i][3][2] = (float)a.pos[2] - norm[2] + normCp[2];
                   }
                   
                  stroke(255, 30, 30);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], (float)a.pos[0]+vec1[0], (float)a.pos[1]+vec1[0], (float)a.pos[2]+vec1[0]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], (float)a.pos[0]+vec2[0], (float)a.pos[1]+vec2[0], (float)a.pos[2]+vec2[0]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], quadpoints[i][0][0], quadpoints[i][0][1], quadpoints[i][0][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], quadpoints[i][1][0], quadpoints[i][1][1], quadpoints[i][1][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], quadpoints[i][2][0], quadpoints[i][2][1], quadpoints[i][2][2]);
                  line((float)a.pos[0], (float)a.pos[1], (float)a.pos[2], quadpoints[i][3][0], quadpoints[i][3][1], quadpoints[i][3][2]);
               }
            }
            // Joins ring i to ring i+1 for every spring. This needs the far ring that the
            // last-spring branch writes at index sSprings.length.
            if (loft == 4 && sSprings.length > 1 && sSprings.length > 1){
                  for (int i = 0; i < sSprings.length; i++){
                     fill(0.4f);
                     beginShape(QUAD_STRIP);
                     
                     // j from 0 to 4 with j%4 visits corners 0,1,2,3,0, so the fifth pair closes
                     // the four-sided tube.
                     for (int j = 0; j<5; j++){
                         vertex(quadpoints[i][j%4][0], quadpoints[i][j%4][1], quadpoints[i][j%4][2]);
                         vertex(quadpoints[i+1][j%4][0], quadpoints[i+1][j%4][1], quadpoints[i+1][j%4][2]);
                     }
                     endShape();
                  } 
            }
            // Each box's sides run from its near ring (0 to 3) to its far ring (4 to 7).
            if (loft == 3 && sSprings.length > 1){
                  for (int i = 0; i < sSprings.length; i++){
                     fill(0.4f);
                     beginShape(QUAD_STRIP);
                     
                     for (int j = 0; j<5; j++){
                         vertex(boxpoints[i][j%4][0], boxpoints[i][j%4][1], boxpoints[i][j%4][2]);
                         vertex(boxpoints[i][j%4+4][0], boxpoints[i][j%4+4][1], boxpoints[i][j%4+4][2]);
                     }
                     endShape();
                     // Bridges box i's far ring to box i+1's near ring. This only runs when there
                     // are more than two springs.
                     if (i < sSprings.length-1 && sSprings.length > 2){
                         fill(0.4f);
                         beginShape(QUAD_STRIP);
                     
                         for (int j = 0; j<5; j++){
                             vertex(boxpoints[i][j%4+4][0], boxpoints[i][j%4+4][1], boxpoints[i][j%4+4][2]);
                             vertex(boxpoints[i+1][j%4][0], boxpoints[i+1][j%4][1], boxpoints[i+1][j%4][2]);
                         }
                         endShape();
                     }
                  }       
            }
    }
    
    /**
     * stress is the magnitude of each spring's force, then rescaled to 0.5 to 1 relative to the
     * largest. With a maximum of 4, a stress of 2 becomes 0.75, the largest becomes 1.0, and a
     * zero force becomes 0.5.
     */
    public void updateString(){
          stressmax = 0;
          for (int i = 0; i< pnum-1; i++){
              float deltaX1 = (float)sSprings[i].a.pos[0]-(float)sSprings[i].b.pos[0];
              float deltaY1 = (float)sSprings[i].a.pos[1]-(float)sSprings[i].b.pos[1];
              float deltaZ1 = (float)sSprings[i].a.pos[2]-(float)sSprings[i].b.pos[2];
              float length = (float)Math.sqrt((deltaX1*deltaX1) +  (deltaY1*deltaY1) +  (deltaZ1*deltaZ1));
              if (length==0) length = 0.000001f;
              if (length - abs(sSprings[i].r) <= 0) {
                    compressFlag = true;
              }
              else {
                  compressFlag = false;
              }

              sSprings[i].stress = sqrt(sSprings[i].Fx*sSprings[i].Fx + sSprings[i].Fy*sSprings[i].Fy + sSprings[i].Fz*sSprings[i].Fz);
              if (stressmax < sSprings[i].stress) stressmax = sSprings[i].stress;
          }
          for (int i = 0; i<pnum-1; i++){
              // When every force is zero, stressmax stays 0 and the raw stresses are left
              // unscaled.
              if (stressmax != 0) sSprings[i].stress = (sSprings[i].stress/(stressmax))*0.5f + 0.5f;
          }
       }  
   }
     
    /**
     * Scales v to unit length in place and returns the same array, so the caller's vector changes.
     * A zero vector gives NaN components.
     */
    public float[] normalize(float[] v){
        float q = sqrt(sq(v[0])+sq(v[1])+sq(v[2]));
        v[0] = v[0] / q;
        v[1] = v[1] / q;
        v[2] = v[2] / q;
       
        return v;
        
    }
    
    /**
     * Returns a new array; neither input is changed.
     */
    public float[] add(float[] a, float[] b){
        float[] n = new float[3];
        n[0] = a[0]+b[0];
        n[1] = a[1]+b[1];
        n[2] = a[2]+b[2];
       
        return n;
        
    }
    /**
     * Returns a - b as a new array; neither input is changed.
     */
    public float[] sub(float[] a, float[] b){
        float[] n = new float[3];
        n[0] = a[0]-b[0];
        n[1] = a[1]-b[1];
        n[2] = a[2]-b[2];
       
        return n;
        
    }
    
/**
 * Extends the library particle system with its own lists of ParticleA, SpringA, Stringit and Mesh,
 * each with a counter. It handles picking and drawing for the modeler.
 */
class ParticleASystem extends ParticleSystem{

        /**
         * Each list grows by 1000 slots when full; the counters, not the array lengths, give the
         * number of live entries.
         */
        SpringA[] springsA;
        ParticleA[] particlesA;
        float[][] snaps;
        int snapscounter, nParticlesA;
        /**
         * strCounter counts strings, mshCounter meshes and spCounter springs.
         */
        Stringit[] strA;
        int strCounter, mshCounter, spCounter;
        Mesh[] mshA;
        
        ParticleASystem(){
            springsA = null;
        }
        /**
         * particlesA, springsA, strA and mshA stay null until their first add call creates them.
         */
        ParticleASystem(PApplet p){
            super(p); 
            
            snaps = new float[5000][3];
            spCounter = 0;
            strCounter = 0;
            nParticlesA = 0;
        }
        
        /**
         * Appends p and stores its index in p.numP, replacing the value set by the ParticleA
         * constructor. Adding the same particle twice gives it two slots, and numP keeps the later
         * index.
         */
        public void addParticleA(ParticleA p){
            if (particlesA == null) particlesA = new ParticleA[1000];
            // Growth by copying: with 1000 particles stored, the 1001st add makes a 2000-slot
            // array, copies all 1000 and then stores the new one.
            if (nParticlesA >= particlesA.length) {
                ParticleA[] temp = new ParticleA[nParticlesA+1000];
                System.arraycopy(particlesA, 0, temp, 0, nParticlesA);
                particlesA = temp;
            }
            particlesA[nParticlesA] = p;
            p.numP = nParticlesA;
            nParticlesA++;
            
        }
        /**
         * Stores springs only in this list, using the same growth rule as the particles.
         */
        public void addSpring(SpringA s){
            if (springsA == null) springsA = new SpringA[1000];
            if (spCounter >= springsA.length){
                SpringA[] temp = new SpringA[spCounter+1000];
                System.arraycopy(springsA, 0, temp, 0, spCounter);
                springsA = temp;
            }
            springsA[spCounter] = s;
            spCounter++;
        }
        
        /**
         * Meshes are added in creation order; drawA draws them in that order.
         */
        public void addMesh(Mesh m){
            if (mshA == null) mshA = new Mesh[1000];
            if (mshCounter >= mshA.length){
                Mesh[] temp = new Mesh[mshCounter+1000];
                System.arraycopy(mshA, 0, temp, 0, mshCounter);
                mshA = temp;
            }
            mshA[mshCounter] = m;
            mshCounter++;
        }
        
        public ParticleA snap(){
            
            if (particlesA != null){
            // The first particle within 10 px of the mouse in both x and y wins. Earlier
            // particles, the 441 grid points first, therefore take priority when they overlap on
            // screen.
            for (int i = 0; i < nParticlesA; i++){
                 // Uses the screen position from the latest updateScreenPos, so the check matches
                 // what was drawn this frame.
                 float x2 = particlesA[i].snap[0];
                 float y2 = particlesA[i].snap[1];   
                 
                    if ((mouseX - x2) < 10 && (mouseX - x2) > -10 && (mouseY - y2) < 10 && (mouseY - y2) > -10)
                    {
                        return particlesA[i];
                    }
                    
            }
            }
            return null;
            
        }
        
        /**
         * Returns the first spring whose snap() reports a hover. Setting increase before the scan
         * gives the +/- keys back to the node count whenever no spring claims them.
         */
        public SpringA springSnap(){
            
            increase = true;
            if (springsA != null){
                for (int i = 0; i < spCounter; i++){
                   if (springsA[i].snap()) return springsA[i];
                }
            }
            return null;
            
        }
        
        public Stringit stringSnap(){
            SpringA s = springSnap();
            // Stops at once when no spring is hovered. Springs that belong to a mesh match no
            // string, so the result is null for them too.
            for (int i = 0; s != null && i < strCounter; i++){
                if (strA[i].contains(s)) return strA[i];
            }
            return null;
        }
        
        public void drawB(){
            super.draw();
            
        }
        
        /**
         * Projects every registered particle through the current matrix; drawView calls it while
         * the camera is applied.
         */
        public void updateScreenPos(){
            
            for (int i = 0; i < nParticlesA; i++){
                particlesA[i].updateScreenPos();
            }
        }
        
        public void upSnaps(){
        }
    
    /**
     * Draws every Stringit, then every Mesh, in the order they were added.
     */
    public void drawA(){

        if (springsA != null){
            for (int i = 0; spCounter>i; i++){
            }
        }
        
        if (strA != null){
            for (int i = 0; strCounter>i; i++){
            strA[i].draw();
            
            }
        }
        
        if (mshA != null){
            for (int i = 0; mshCounter>i; i++){
            mshA[i].draw();
            
            }
        }
    }
    
    /**
     * Draws a flat dot for every particle at its screen position, then calls each string's loft(),
     * but only when loft is 1 or 3.
     */
    public void drawflat(){
        
        for (int i = 0; i < nParticlesA; i++){
            particlesA[i].drawflat();
        }
        
        if (loft==1 || loft==3){
        if (strA != null){
            for (int i = 0; strCounter>i; i++){
            strA[i].loft();
            
            }
        }}
    }
    
    /**
     * Same growth rule as the particle list; strings are drawn in the order they are added.
     */
    public void addStringit(Stringit str){
        if (strA == null) strA = new Stringit[1000];
        
        if (strCounter >= strA.length){
            Stringit[] temp = new Stringit[strCounter+1000];
            System.arraycopy(strA, 0, temp, 0, strCounter);
            strA = temp;
        }
        strA[strCounter] = str;
        strCounter++;
        
    }
  
}
    
    /**
     * A library particle with a screen-space position for picking, a dot size and color, its index
     * in the modeler's list, and a trail of recent positions.
     */
    class ParticleA extends Particle{
      
    /**
     * Newest entry first; setPosition shifts it every fifth frame, so 40 entries cover about 200
     * frames.
     */
    float[][] history = new float[40][3];

    ParticleASystem systemA;
    boolean fixed = false;
    float mass;
    float x, y, z, vx, vy, vz, fx, fy, fz, calcx, calcy, calcz, calcvx, calcvy, calcvz;
    Object data;
    Stringit parentString;
    Model parent;
   
    /**
     * Screen x and y from the last updateScreenPos call.
     */
    float[] snap;
    float m_size;
    /**
     * numP is the index in ParticleASystem.particlesA once addParticleA has run.
     */
    int m_color, numP;

     public void setSize(float f){
        m_size = f;
    }
    
    public void setColor(int c){
        m_color = c;
    }
    
    /**
     * Takes numP from the library system's particle count, which addParticleA later replaces.
     */
    ParticleA(Particle p){
        super(p);
        numP = p.system.nParticles;
    }
    
    ParticleA(ParticleA p){
        super(p);
        numP = p.system.nParticles;
    }
    
    ParticleA(ParticleASystem s, float px, float py, float pz){
        super(s, px, py, pz);
        // Copies the applet's model field, which is still null for particles made while the Model
        // is being constructed.
        parent = model;
        this.snap = new float[2];
        systemA = s;
        m_color = color(0.1f, 0.5f, 0.3f);
        m_size = 6;
        this.mass = 1;
        numP = s.nParticles; 
    }
    
    public void setParent(Stringit s){
        this.parentString = s;
    }
    
    public void draw(){
    }
    
    /**
     * With CORNER ellipses, the dot is offset by a quarter of m_size so it centers on the point.
     * At size 6 its box starts 1.5 px up and left and is 3 px across.
     */
    public void drawflat(){
    fill(m_color);
    stroke(m_color);
    ellipse(snap[0]-m_size*0.25f, snap[1]-m_size*0.25f, m_size/2 , m_size/2);
	}
        
        /**
         * Must be called under the camera transform, or the projected position ignores the view.
         */
        public void updateScreenPos(){
           snap[0] = screenX((float)pos[0], (float)pos[1], (float)pos[2]);
           snap[1] = screenY((float)pos[0], (float)pos[1], (float)pos[2]);
           
        }
    
        /**
         * The same 10 px square test that ParticleASystem.snap uses, for this one particle.
         */
        public ParticleA snap(){
            if ((mouseX - snap[0]) < 10 && (mouseX - snap[0]) > -10 && (mouseY - snap[1]) < 10 && (mouseY - snap[1]) > -10){
                return this;
            }
            else return null;
        }
        
        /**
         * Writes pos directly. Every fifth frame it also pushes the x, y and z fields onto the
         * front of history.
         */
        public void setPosition(float x, float y, float xz){
            this.pos[0] = x;
            this.pos[1] = y;
            this.pos[2] = xz;
            
            if (frameCount%5 == 0){
                // Runs from the back so each entry moves down one slot before the slot in front
                // overwrites it; entry 39 is dropped.
                for (int i = 39; i > 0; i--){
                    this.history[i][0] = this.history[i-1][0];
                    this.history[i][1] = this.history[i-1][1];
                    this.history[i][2] = this.history[i-1][2];
                    
                }
                this.history[0][0] = this.x;
                this.history[0][1] = this.y;
                this.history[0][2] = this.z;
            }
        }
        
        public void trace(){
        }
        
}
        
/**
 * A 21 by 21 floor of fixed particles, 50 apart on the y = 0 plane from -500 to 500, plus matching
 * grid lines. The points give snap targets for anchoring strings and meshes.
 */
class Grid{
    
    int xrows, yrows;
    float spacing;
    ParticleA[][] grid;
    View view;
    
    Grid(View v){
        // Holds 441 points; they are registered before any other particle, so they win overlapping
        // snaps.
        grid = new ParticleA[21][21];
        spacing = 50;
        view = v;
        int c = color(.3f,.3f,.3f);
        for(int i = -10; i<11; i++){
            for (int j = -10; j<11; j++){ 
                // i + 10 maps -10..10 to array index 0..20; the point is at (50·i, 0, 50·j).
                grid[i+10][j+10] = new ParticleA(view.parent.system, (spacing*i), (0), (spacing*j));
                // Fixed, so the grid points stay in place under gravity and can serve as anchors.
                grid[i+10][j+10].fix();
                grid[i+10][j+10].setSize(4);
                grid[i+10][j+10].setColor(c);
                view.parent.system.addParticleA(grid[i+10][j+10]);
            }
        }
        
    } 
    
    /**
     * Draws 21 lines each way from -500 to 500, passing through the grid points.
     */
    public void draw(){
        stroke(.5f,.5f,.5f);
        for (int i = -10; i<11; i++) line(-500, 0, (spacing*i), 500, 0, (spacing*i));
        for (int i = -10; i<11; i++) line((spacing*i), 0, -500, (spacing*i), 0, 500);
    }
    
}

/**
 * Drawing happens in the constructor, so creating an instance draws a cylinder at that moment in
 * the current transform. Its axis runs along +y from (x, y, z) for Height units.
 */
class cylinder{
    
    cylinder(float x, float y, float z, float Radius, float Height, int sides){
        
    // With sides = 6 the step is 2π/5, or 72°.
    float anglePlus = TWO_PI/(sides-1); 
 
     stroke(0.5f,0.5f,0.5f);
     
     //base and vertex points
         beginShape(QUAD_STRIP);
         // i runs from 1 to sides. With 6 sides the angles run from 72° to 432°, and 432° lands on
         // the first vertex again, closing the wall with 5 faces.
         for (int i=1; i < sides+1; i++) {
             float px = x + sin(i*anglePlus)*Radius;
             float pz = z + cos(i*anglePlus)*Radius;
              vertex(px,y,pz);
              vertex(px,y+Height,pz);
         }
         endShape();
         
         //bottom base
         beginShape(TRIANGLE_FAN);
         // Each cap is a fan around the axis point; i from 0 to sides-1 covers 0° to 360° at the
         // 72° step, so the cap closes.
         vertex(x, y, z);
         for (int i = 0; i < sides; i++) {
             float px = x + sin(i*anglePlus)*Radius;
             float pz = z + cos(i*anglePlus)*Radius;
             vertex(px, y, pz);
         }      
         endShape();
     
         //top base
         beginShape(TRIANGLE_FAN);
         vertex(x, y+Height, z);
         for (int i = 0; i < sides; i++) {
             float px = x + sin(i*anglePlus)*Radius;
             float pz = z + cos(i*anglePlus)*Radius;
             vertex(px, y+Height, pz);
         }      
         endShape();
    }
    
}
    
    /**
     * A library spring that keeps direct references to its two particles, a force readout, a
     * section size for drawing, and its owning string or mesh. draw() also slowly adjusts r for
     * string springs and colors the spring by its length.
     */
    class SpringA extends Spring {
        
        Model parentModel;
        ParticleA a;
        ParticleA b;
        /**
         * Magnitude of the superclass force F times 1.3, recomputed in draw(). Mesh.draw uses it
         * as its offset distance.
         */
        float alignedForce;
        /**
         * Fx, Fy and Fz are read by updateString to get stress.
         */
        float Fx, Fy, Fz;
        float r, km, kd, stress; //rest length, km spring constant, kd damper constant
        float[] snap;
        Stringit parentStringit;
        Mesh parentMesh;
        ParticleASystem system;
        int Color;
        /**
         * sectionlength is the section half-width from draw(). springlength caches a current
         * length, overwritten by getLength and by the loft code.
         */
        float sectionlength, springlength;
        int count;
        
        /**
         * setabs marks that abslength has been recorded; the first setRestLength call records it.
         */
        boolean setabs, enabled;
        /**
         * abslength is the reference length for the length adjustment and coloring in draw(), and
         * stays 0 until the first setRestLength. olddist is last frame's length, used to detect a
         * spring that has stopped moving.
         */
        float abslength, olddist;
        
        SpringA(ParticleASystem c){
            super(c);
            alignedForce = 1;
            r = 1;
            km = 0.005f;
            kd = 0.01f;
            setabs = false;
        }
        
        /**
         * Unlike the other constructors, this one registers the new spring with a's system itself.
         */
        SpringA(ParticleA a, ParticleA b){
            super(a, b);
            alignedForce = 1;
            r = 1;
            km = 0.005f;
            kd = 0.01f;
            setabs = false;
            this.a = a;
            this.b = b;
            a.systemA.addSpring(this);
        }
        
        /**
         * r is the intended length passed in. super.restLength starts as the current distance, and
         * the callers shown here then overwrite restLength.
         */
        SpringA(ParticleA a, ParticleA b, float r, Model parentModel, ParticleASystem s, Stringit t){
            super(a,b);
            alignedForce = 1;
            km = 0.005f;
            kd = 0.01f;
            setabs = false;
            this.a = a;
            this.b = b;
            this.r = r;
            this.parentModel = parentModel;
            parentStringit = t;
            system = s;
            float deltaX1 = (float)a.pos[0]-(float)b.pos[0];
            float deltaY1 = (float)a.pos[1]-(float)b.pos[1];
            float deltaZ1 = (float)a.pos[2]-(float)b.pos[2];
            super.restLength = (float)Math.sqrt((deltaX1*deltaX1) +  (deltaY1*deltaY1) +  (deltaZ1*deltaZ1));
            this.Color = color(0.9f, 0.8f, 0.9f);
            enabled = true;
        }
        
        SpringA(ParticleA a, ParticleA b, float r, Model parentModel, ParticleASystem s, Mesh t){
            super(a,b);
            alignedForce = 1;
            km = 0.005f;
            kd = 0.01f;
            setabs = false;
            this.a = a;
            this.b = b;
            this.r = r;
            this.parentModel = parentModel;
            parentMesh = t;
            system = s;
            float deltaX1 = (float)((float)a.pos[0]-b.pos[0]);
            float deltaY1 = (float)(a.pos[1]-b.pos[1]);
            float deltaZ1 = (float)(a.pos[2]-b.pos[2]);
            super.restLength = (float)Math.sqrt((deltaX1*deltaX1) +  (deltaY1*deltaY1) +  (deltaZ1*deltaZ1));
            this.Color = color(0.9f, 0.9f, 0.9f);
            enabled = true;
        } 
        SpringA(ParticleA a, ParticleA b, float r, Model parentModel, ParticleASystem s){
            super(a, b);
            alignedForce = 1;
            km = 0.005f;
            kd = 0.01f;
            setabs = false;
            this.a = a;
            this.b = b;
            this.r = r;
            this.parentModel = parentModel;
            system = s;
            float deltaX1 = (float)a.pos[0]-(float)b.pos[0];
            float deltaY1 = (float)a.pos[1]-(float)b.pos[1];
            float deltaZ1 = (float)a.pos[2]-(float)b.pos[2];
            super.restLength = (float)Math.sqrt((deltaX1*deltaX1) +  (deltaY1*deltaY1) +  (deltaZ1*deltaZ1));
            this.Color = color(0.9f, 0.9f, 0.9f);
            enabled = true;
        } 
        
        /**
         * Only the first call records abslength. Later calls change the rest length without moving
         * that reference, except where the +/- handling scales abslength itself.
         */
        public void setRestLength(float l){
            if (setabs == false){
                abslength = l;
                setabs = true;
            }
            super.restLength = l;
        }
        
        /**
         * Sets only km; kd keeps its default of 0.01.
         */
        public void setStrength(float ks){
            km = ks;
        }
        
        /**
         * Also caches the length in springlength, which Stringit.draw sums to get the string
         * length.
         */
        public float getLength(){
            float deltaXx = (float)a.pos[0]-(float)b.pos[0];
            float deltaYy = (float)a.pos[1]-(float)b.pos[1];
            float deltaZz = (float)a.pos[2]-(float)b.pos[2];
            springlength = (float)Math.sqrt((deltaXx*deltaXx) +  (deltaYy*deltaYy) +  (deltaZz*deltaZz));
            return springlength;
        
        }
        
        public void setDamping(float kd){
            this.kd = kd;
        }
        
        public void setCounter(int i){
            count = i; 
        }
        public void drawA(){
            super.draw();
        
        }
        
        /**
         * Each frame: derive the force and section size, adjust r for string springs, color by
         * length against abslength, then draw the line. In loft 0 it also draws a cylinder and a
         * flat strip layout.
         */
        public void draw(){
            float deltaX1 = (float)a.pos[0]-(float)b.pos[0];
            float deltaY1 = (float)a.pos[1]-(float)b.pos[1];
            float deltaZ1 = (float)a.pos[2]-(float)b.pos[2];
            float length = (float)Math.sqrt((deltaX1*deltaX1) +  (deltaY1*deltaY1) +  (deltaZ1*deltaZ1));
            
            if (length==0) length = 0.000001f;
            
            // alignedForce is the magnitude of the superclass force F, scaled by 1.3.
            alignedForce = (float)Math.sqrt((F[0]*F[0])+(F[1]*F[1])+(F[2]*F[2]))*1.3f;
            // sectionlength is the fourth root of a constant times force times length squared.
            // Doubling the length multiplies it by about 1.41, and doubling the force by about
            // 1.19.
            sectionlength = (1000000*alignedForce*(length*length)*12)/(2.9214032e8f);
            sectionlength = pow(sectionlength,0.25f);
            
                // Only springs without a mesh owner have r adjusted.
                if (parentMesh ==null){
                   // Longer than abslength shrinks r by 0.1% per frame: with abslength 100 and
                   // length 101, r becomes r × 0.999. The else branch grows r by 0.01% when the
                   // length changed by less than 0.01% of abslength since the last frame and is
                   // under 90% of abslength.
                   if (length>Math.abs(abslength)) this.r = this.r * 0.999f;
                   else if (Math.abs(olddist-length) < Math.abs(abslength)*0.0001f && length < Math.abs(abslength*0.9f)) this.r = this.r * 1.0001f;
                }
             
            // A spring at or below its reference length draws red; one longer than it draws white.
            if (Math.abs(length)<=Math.abs(abslength)){
                  this.Color = color(0.9f, 0.2f, 0.3f);
            }
            else{
                  this.Color = color(0.9f, 0.9f, 0.9f);
            }
            
            // Must be stored after the stillness check above, which compares it with this frame's
            // length.
            olddist = length;
            
            stroke(Color);
            line((float)(a.pos[0]), (float)(a.pos[1]), (float)(a.pos[2]), (float)(b.pos[0]), (float)(b.pos[1]), (float)(b.pos[2]));
            // loft 0 draws each spring as a six-sided cylinder along its direction, plus flat
            // strips placed by count.
            if (loft == 0){ 
            int sections = 11;
           
            float xcomp, stringlength, heading, tiltAngle;
            xcomp = (float)b.pos[0]-(float)a.pos[0];
            float zcomp = (float)b.pos[2]-(float)a.pos[2];
            // Same heading and tilt construction as the loft 2 boxes, aligning the cylinder's
            // local y axis with the spring.
            heading = atan2(xcomp, zcomp);
            stringlength = sqrt((xcomp*xcomp) +  (zcomp*zcomp));
            float deltaX3 = (float)a.pos[0]-(float)b.pos[0];
            float deltaY3 = (float)a.pos[1]-(float)b.pos[1];
            float deltaZ3 = (float)a.pos[2]-(float)b.pos[2];
            springlength = (float)Math.sqrt((deltaX3*deltaX3) +  (deltaY3*deltaY3) +  (deltaZ3*deltaZ3));
            tiltAngle = atan2(stringlength, (float)b.pos[1]-(float)a.pos[1]);
            
            pushMatrix();
            translate((float)a.pos[0], (float)a.pos[1], (float)a.pos[2]);
            sphereDetail(5);
            rotateY(heading);
            rotateX(tiltAngle);
            fill(0.4f);
            // Constructing the cylinder draws it inside the current push/pop, at the spring start
            // along local y.
            cylinder c = new cylinder(0, 0, 0, (sectionlength), springlength, 6);
            translate(0,springlength, 0);
            popMatrix();
           
            // The circumference 2π·sectionlength is split into 11 strips; a section of 3 gives
            // strips about 1.71 wide.
            float arranged = (TWO_PI*sectionlength)/(sections);
            
            for ( int in=0; in<sections; in++) {
                // Layout by count: count % 10 picks a column 50 apart and count / 10 a row 100
                // apart, so count 23 starts at x 250 and z 300.
                float x1 = 100+(50*(count%10))+(arranged*in);
                float x2 = 100+(50*(count%10))+(arranged*(in+1));
                float y1 = 50.0f;
                float y2 = 50.0f;
                float z1 = 100+((count/10)*100);
                float z2 = 100+((count/10)*100)+springlength;
                fill(0.4f, 0.2f, 0.3f);
                pushMatrix();
            
                beginShape(QUADS);
                vertex(x1, y1, z1);
                vertex(x2, y1, z1);
                vertex(x2, y2, z2);
                vertex(x1, y1, z2);
                endShape();
                popMatrix();
            }
            }
    }
 
    public void drawflat(){
        if (parentModel.view1.printforces) text(alignedForce, a.snap[0]+(b.snap[0]-a.snap[0])/2, a.snap[1]+(b.snap[1]-a.snap[1])/2);
        
        snap();
    }
    
    /**
     * A hover test in screen space: the mouse must lie strictly inside the box spanned by the two
     * projected ends and within 15 px vertically of the line. A hit claims the +/- keys, handles
     * them, shows hints and returns true.
     */
    public boolean snap(){
        float x1 = a.snap[0];
        float y1 = a.snap[1];
        float x2 = b.snap[0];
        float y2 = b.snap[1];
        float m;
        // A nearly horizontal screen line gets slope 0, so only the vertical distance from y1
        // counts.
        if (y2-y1 < 0.001f && y2-y1 > -0.001f) m = 0;//if y2 = y1
        else  m = (y2-y1)/(x2-x1);
         
        // The four clauses cover each ordering of the ends on screen, so the box test works
        // whichever end is further left or higher up.
        if ((mouseX < x2 && mouseX > x1 && mouseY < y2 && mouseY > y1 || 
                        mouseX < x1 && mouseX > x2 && mouseY < y1 && mouseY > y2) || 
                (mouseX < x1 && mouseX > x2 && mouseY < y2 && mouseY > y1 ||
                 mouseX < x2 && mouseX > x1 && mouseY < y1 && mouseY > y2))
        {
                if (abs(mouseY-(y1+((mouseX-x1)*m))) < 15){
                    
                stroke(1,0,0);
                line(x1, y1, x2, y2);
                // While the spring is hovered, increase = false hands the +/- keys to it;
                // ParticleASystem.springSnap() hands them back to the node count before each scan.
                increase = false;
                
                if (keyPressed){
                    
                    if (key == '+'){
                        // Each held frame sets the rest length to r × 1.01 and grows abslength by
                        // 1%; with r = 40 the rest length becomes 40.4.
                        this.setRestLength(r*1.01f);
                        abslength = abslength*1.01f;
                    }
                    else if (key == '-'){
                        // The same for shrinking: the rest length becomes r × 0.99 and abslength
                        // drops by 1%.
                        this.setRestLength(r*0.99f);
                        abslength = abslength*0.99f;
                    }
                    
                }
                
                if (parentModel.view1.printforces == false){ 
                    fill(0,0.2f,0.9f);
                    text("press 'L' to toggle envelope", a.snap[0]+(b.snap[0]-a.snap[0])/2, a.snap[1]+(b.snap[1]-a.snap[1])/2-30);
                    text("press +/- for length of spring", a.snap[0]+(b.snap[0]-a.snap[0])/2, a.snap[1]+(b.snap[1]-a.snap[1])/2-15);
                    text("force(not to scale):" + alignedForce, a.snap[0]+(b.snap[0]-a.snap[0])/2, a.snap[1]+(b.snap[1]-a.snap[1])/2);
                }
                
                return true;            
            }
        
                else{
                    // Inside the box but more than 15 px from the line gives the +/- keys back to
                    // the node count.
                    increase = true;
                }
        }
            
            return false;
            
            }
        
    } 
    
    /**
     * Starts the sketch by its class name through the Processing launcher.
     */
    public static void main(String[] args){
        PApplet.main(new String[]{"SpringTool_newparticles_19class_Imp"});
    }
    
}
