/*
 * Exposes a level flag's active state as a Boolean supplier, read afresh on each get.
 */
package app.flags;

import java.util.function.Supplier;

public final class FlagGetter implements Supplier<Boolean> {
    
    public final LevelFlag flag;

    public FlagGetter(LevelFlag x){

        flag = x;
        
    }

    @Override
    public final Boolean get(){

        return flag.active;
        
    }

}
