/*
 * Holds a boolean flag that starts at, and resets to, its initial value, and passes each real
 * change on to its linked flags. updateState changes the state and then walks the links, stopping
 * or entering each target according to its transition and expected value. Parent controllers
 * register it as a child with a chosen stop mode.
 */
package app.flags;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LevelFlag extends BaseFlag {

    public final HashMap<BaseFlag, LinkEntry> links = new HashMap<>();
    public final boolean initial;
    public boolean active;

    public LevelFlag(String id, String name, boolean initial){

        super(id, name);
        this.initial = initial;
        active = initial;
        
    }

    @Override
    public final Map<BaseFlag, ? extends Transition> getLinks(){

        return links;

    }

    @Override
    public final void reset(){

        // Goes through updateState, so a locked flag can still return to its initial value, and
        // links fire only if the state actually changes.
        updateState(initial);

    }

    public final void addParent(BaseController x, StopMode y){

        if(x == null){

            Log.w("LevelFlag", "Ignoring null parent controller added to: "+toString());
            return;

        }
        
        parents.add(x);
        // Sticky: once any parent is locked this stays true, and adding an unlocked parent later
        // does not clear it.
        anyParentLocked |= x.locked;
        x.children.put(this, new Transition(y, EnterMode.NONE));

    }

    public final void updateState(boolean x){

        // A locked flag may only go back to its initial value.
        if(x == active || locked && x != initial) return;

        active = x;

        // Iterates over a snapshot, so a target that edits this map while reacting does not cause
        // a ConcurrentModificationException.
        if(!links.isEmpty()) for(Map.Entry<BaseFlag, LinkEntry> entry : new ArrayList<>(links.entrySet())){

            var target = entry.getKey();
            var link = entry.getValue();

            // With expected true, a change to false stops a STOP_EXIT target, and a change to true
            // enters an ENTER target. BASE and BASE_EXIT targets enter their base on any change.
            if(link.stop == StopMode.STOP_EXIT && active != link.expected) target.stop(stopCause);
            if(link.enter == EnterMode.ENTER && active == link.expected) target.enter();
            else if(link.enter == EnterMode.BASE || link.enter == EnterMode.BASE_EXIT) target.enterBase();

        }
        
    }

    public static final class LinkEntry extends Transition {

        /**
         * The value of this flag that the link's target is matched against.
         */
        public final boolean expected;

        public LinkEntry(EnterMode y, boolean x){

            super(StopMode.STOP, y);
            expected = x;
            
        }
        
    }
    
}
