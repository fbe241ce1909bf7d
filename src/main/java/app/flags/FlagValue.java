package app.flags;

import java.util.function.Supplier;

public final class FlagValue implements Supplier<Boolean> {
    
    public final int mode;
    public final BaseFlag source;

    /**
     * When y is 0, x must be a BaseController, otherwise a LevelFlag, or get() throws
     * ClassCastException.
     */
    public FlagValue(BaseFlag x, int y){

        mode = y;
        source = x;
        
    }

    // Mode 0 reads a controller's state, any other mode the inverted state of a level flag.
    @Override
    public final Boolean get(){

        switch (mode) {
            case 0:
            return ((BaseController)source).isEnabled();
            default:
            return !((LevelFlag)source).active;
        }

    }

    
}
