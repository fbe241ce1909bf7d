/*
 * Defines the link modes and the fields every node of the start and stop graph carries. For a
 * plain flag, a stop means reset() back to its initial level. detach locks a node before it stops
 * it, so that no later enter starts it again.
 */
package app.flags;

import java.util.ArrayList;
import java.util.Map;

/**
 * A node of the start/stop tree: a LevelFlag holds a level, a BaseController starts and stops.
 * Parents are the controllers this node is a child of; getLinks() are the nodes it drives.
 */
public abstract class BaseFlag {

    /**
     * What a driven node does when its source leaves its running or expected state: STOP_EXIT
     * stops it, STOP leaves it be (an explicit stop of a controller still stops all its children).
     */
    public enum StopMode { STOP, STOP_EXIT }

    /**
     * What a driven node does when its source changes: ENTER enters it once the source is running
     * or at the expected level, BASE and BASE_EXIT make it follow its conditions either way.
     */
    public enum EnterMode { NONE, ENTER, BASE, BASE_EXIT }

    public final String id;
    public final String label;
    public final ArrayList<BaseController> parents = new ArrayList<>();
    // A detached node is locked: it never starts or changes its level again.
    public boolean locked;
    /**
     * Set when a locked parent is attached; BaseController.enter refuses while it is true.
     */
    public boolean anyParentLocked;
    // The cause of the last stop, handed on to the nodes this one stops
    public boolean stopCause;

    public BaseFlag(String id, String label){

        this.id = id;
        this.label = label;

    }

    /**
     * Returns the nodes this node drives, each with the transition that says how it follows.
     */
    public abstract Map<BaseFlag, ? extends Transition> getLinks();

    public abstract void reset();

    /**
     * A flag stops by going back to its initial level.
     */
    public void stop(boolean cause){

        // stopCause is stored before reset, so reset and the nodes it stops can hand the cause on.
        stopCause = cause;
        reset();

    }

    public void enter(){
    }

    public void enterBase(){
    }

    // A flag has nothing to wind down.
    public boolean isStopped(){

        return true;

    }

    /**
     * Stops this node for good; its owner builds a new one to start again.
     */
    public final void detach(boolean cause){

        // locked is set first, so enter calls made while the stop spreads find the node locked.
        locked = true;
        stop(cause);

    }

    @Override
    public String toString(){

        // For example, id cam0 with label Back gives cam0[Back].
        return id + "[" + label + "]";

    }

    /**
     * How a node follows the node that drives it.
     */
    public static class Transition {

        public final StopMode stop;
        public final EnterMode enter;

        public Transition(StopMode x, EnterMode y){

            stop = x;
            enter = y;

        }

    }

}
