/*
 * A controller that marks itself started on prepare, always reporting success, and marks itself
 * stopped on every reset.
 */
package app.flags;

public class SimpleController extends BaseController {
    
    public SimpleController(String id, String name){

        super(id, name);
        
    }

    @Override
    public final boolean onPrepare(){

        markStarted(true);
        return true;
        
    }

    @Override
    public final void onReset(boolean x){

        markStopped();
        
    }
    
}
