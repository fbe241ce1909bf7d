package app.flags;

public class SimpleController extends BaseController {
    
    public SimpleController(String id, String name){

        super(id, name);
        
    }

    /**
     * Enabling never fails here; the state is set and true is returned.
     */
    @Override
    public final boolean tryEnable(){

        setEnabled(true);
        return true;
        
    }

    @Override
    public final void onChanged(boolean x){

        update();
        
    }
    
}
