package unnamed;

/**
 * Draws the logo centred, then hands focus to next about three seconds after the first frame.
 */
public class SplashScreen extends BaseComponent implements Runnable {
    private volatile Thread thread;
    int screenWidth;
    int screenHeight;
    WebHost webHost;
    Widget next;
    Image logo;
    int  offsetX = -6 ,offsetY = -7;
    long startTime = 0;
    public SplashScreen(WebHost host,Widget next){
        super(false);

        setFocusable(true);
        this.webHost = host;
        this.next = next;
        screenWidth = GameCanvas.viewWidth;
        screenHeight = GameCanvas.viewHeight;
        loadLogo();        
        FocusManager.forHost(webHost).setCurrent(this);
        // The thread starts only after the logo is loaded and focus is taken, so the first frame
        // has both.
        thread = new Thread(this);
        thread.start();
    }
    @Override
    public void onKeyDown(int keyCode){

    }
    @Override
    public void onKeyUp(int keyCode){

    }
    //Draw the scene
    @Override
    public void setScene(CanvasPainter g) {
        g.pushClip(0, 0, screenWidth, screenHeight);            
        // logo, centered on the screen
        if(logo != null)
        {
            g.drawImage( logo,  screenWidth / 2 - logo.getWidth() / 2,  screenHeight / 2 - logo.getHeight() / 2, 20);	
        }



    }
    public synchronized void stopThread(){
        // Clearing the field does not stop run(). The loop ends only on timeout or an exception.
        if(thread != null)
        {
            thread = null;
        }
    }
    @Override
    public void run() {
        try {
            while(true){
                drawFrame();
                waitForFrame();

                // The clock starts after the first frame is drawn. The timeout is then checked
                // about every 100 ms plus the drawing time.
                if(startTime == 0){
                    startTime = GameUtil.now();
                }
                else{
                    long endTime = GameUtil.now();

                    if(endTime > startTime + 3000){
                        break;
                    }

                }
                Thread.sleep(100);
            }

        }catch (Exception e) {

        }
        finally{
            stopThread();
            // Focus is handed back, and the logo released, only when a next screen was given. Any
            // exception also ends the splash and reaches this point.
            if(next != null){
                FocusManager.forHost(webHost).setCurrent(next);
                releaseLogo();
            }
        }
    }

    public void releaseLogo(){
        logo = null;
    }
    //Load content
    public void loadLogo(){
        try {
            logo = Image.load("/logo.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }
}
