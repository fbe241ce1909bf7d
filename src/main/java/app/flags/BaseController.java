/*
 * Start runs enter, then onPrepare, then markStarted, which sets RUNNING and calls follow so that
 * ENTER children enter. Stop runs leave, which sets EXITING and calls follow to stop or re-check
 * the children, then proceed. proceed calls onReset only once no child controller is EXITING.
 * markStopped sets STOPPED and calls onCleanup, which runs notifyParents, so a waiting parent
 * retries proceed. The flags exitPending, following and restart make sure onReset runs once per
 * stop and only after every child has been told.
 */
package app.flags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A node that starts and stops: STOPPED, ENTERING until onPrepare's work is marked started,
 * RUNNING, EXITING while its children stop and then onReset works, STOPPED at markStopped().
 * It enters only while all its inputs hold: its parents running, its flags at the expected level.
 * A stop request stops all its children; a drop of its conditions or a failure stops only the
 * STOP_EXIT ones, and the BASE ones follow its state. Either way onReset waits until no child is
 * still stopping, so the deepest children stop first.
 */
public class BaseController extends BaseFlag {

    public enum State { STOPPED, ENTERING, RUNNING, EXITING }

    /**
     * The LinkedHashMap keeps insertion order, which fixes the order in which follow drives the
     * children.
     */
    public final LinkedHashMap<BaseFlag, Transition> children = new LinkedHashMap<>();
    /**
     * Every supplier must return true for the controller to enter; an empty map always counts as
     * met.
     */
    public final LinkedHashMap<BaseFlag, Supplier<Boolean>> inputs = new LinkedHashMap<>();
    public State state = State.STOPPED;
    // Set from the call of onReset until markStopped
    public boolean exitPending;
    // Set by reset() so that the controller enters again once stopped
    private boolean restart;
    // Set while the children are told of a new state, so that onReset waits for all of them
    private boolean following;

    public BaseController(String id, String label){

        super(id, label);

    }

    @Override
    public final Map<BaseFlag, ? extends Transition> getLinks(){

        return children;

    }

    /**
     * Makes this a child of x that follows x's state as the modes say; x running is one of its
     * inputs.
     */
    public final void attach(BaseController x, StopMode y, EnterMode z){

        parents.add(x);
        anyParentLocked |= x.locked;
        // Registers both sides: x drives this node through its children map, and this node reads x
        // through its inputs.
        x.children.put(this, new Transition(y, z));
        inputs.put(x, new FlagValue(x, 0));

    }

    // A child that runs while x runs.
    public final void addParent(BaseController x){

        attach(x, StopMode.STOP, EnterMode.BASE);

    }

    // An input that holds while x is at the expected level.
    public final void addFlag(LevelFlag x, EnterMode y, boolean expected){

        inputs.put(x, expected ? new FlagGetter(x) : new FlagValue(x, 1));
        // The flag keeps the link, so a change of its level reaches this controller with mode y.
        x.links.put(this, new LevelFlag.LinkEntry(y, expected));

    }

    public boolean allConditionsMet(){

        for(Supplier<Boolean> input : inputs.values()) if(!input.get()) return false;
        return true;

    }

    public final boolean isEnabled(){

        return state == State.RUNNING;

    }

    // Whether nothing under this controller is still winding down.
    public boolean isQuiescent(){

        // A child controller counts as stopped only when its own children have stopped, so the
        // check covers the whole subtree.
        for(BaseFlag child : children.keySet()) if(!child.isStopped()) return false;
        return true;

    }

    @Override
    public final boolean isStopped(){

        return state == State.STOPPED && isQuiescent();

    }

    @Override
    public final void enter(){

        // A call in any state but STOPPED has no effect, so repeated enter calls do nothing.
        if(locked || anyParentLocked || state != State.STOPPED || !allConditionsMet()) return;
        state = State.ENTERING;
        // onPrepare may already have called markStarted or caused a stop; only a failure that left
        // the state at ENTERING is handled here.
        if(!onPrepare() && state == State.ENTERING){

            state = State.STOPPED;
            onFailed();

        }

    }

    @Override
    public final void enterBase(){

        // For BASE links: the node enters while its inputs hold, and otherwise stops with all
        // false, so its STOP children stay as they are.
        if(allConditionsMet()) enter();
        else leave(stopCause, false);

    }

    @Override
    public final void stop(boolean cause){

        leave(cause, true);

    }

    /**
     * Restarts: stops, then enters again once stopped.
     */
    @Override
    public final void reset(){

        // A stopped controller needs no stop; it simply enters if its conditions hold.
        if(state == State.STOPPED){

            enterBase();
            return;

        }
        // markStopped reads this flag and enters the controller again once it has stopped.
        restart = true;
        stop(stopCause);

    }

    private void leave(boolean cause, boolean all){

        // A second leave while EXITING is ignored, so the first cause and the first scope (all or
        // not) win.
        if(state == State.STOPPED || state == State.EXITING) return;
        stopCause = cause;
        state = State.EXITING;
        follow(all);
        // follow runs first, so the children have their stop requests before this controller
        // checks whether it can call onReset.
        proceed();

    }

    // Hands the new state on to the children, each as its transition says (all stop if all).
    private void follow(boolean all){

        boolean running = state == State.RUNNING;
        following = true;
        // The copy lets a child's reaction add or remove children without breaking the loop.
        for(Map.Entry<BaseFlag, Transition> entry : new ArrayList<>(children.entrySet())){

            var child = entry.getKey();
            var link = entry.getValue();
            // Example with all false and a child linked as STOP, BASE: the child is not STOP_EXIT,
            // and running is false, so it goes to enterBase; its input on this controller no
            // longer holds, so it stops too.
            if(all || !running && link.stop == StopMode.STOP_EXIT) child.stop(stopCause);
            else if(running && link.enter == EnterMode.ENTER) child.enter();
            else if(link.enter == EnterMode.BASE || link.enter == EnterMode.BASE_EXIT) child.enterBase();

        }
        // While following was set, the proceed calls made by stopping children returned early;
        // leave calls proceed once after this.
        following = false;

    }

    // Calls onReset once no child is still stopping.
    private void proceed(){

        // exitPending keeps onReset from running twice, and following defers it until every child
        // has been told.
        if(state != State.EXITING || exitPending || following) return;
        for(BaseFlag child : children.keySet()){

            // Only controllers can be EXITING; flags never hold up a stop.
            if(child instanceof BaseController && ((BaseController)child).state == State.EXITING) return;

        }
        // exitPending is set before the call, so a proceed that runs again inside onReset returns.
        exitPending = true;
        onReset(stopCause);

    }

    /**
     * Ends onPrepare's work; false is a failure, also of a running controller.
     */
    public final void markStarted(boolean x){

        // false calls onFailed in any state, also for a controller that is already RUNNING.
        if(!x) onFailed();
        else if(state == State.ENTERING){

            state = State.RUNNING;
            follow(false);

        }
        // A start that completes after its stop is undone at once.
        else if(state == State.STOPPED) onReset(stopCause);

    }

    /**
     * Ends onReset's work. A controller that stops on its own, without onReset, takes its
     * children with it.
     */
    public final void markStopped(){

        if(state == State.STOPPED) return;
        if(state != State.EXITING){

            // exitPending is set first, so the proceed inside leave does not call onReset; leave
            // still tells the STOP_EXIT and BASE children.
            exitPending = true;
            leave(stopCause, false);

        }
        state = State.STOPPED;
        exitPending = false;
        // onCleanup tells the parents, so a parent waiting in EXITING can proceed.
        onCleanup();
        if(restart){

            // restart is cleared before enterBase, so an enter that fails does not start the cycle
            // again.
            restart = false;
            enterBase();

        }

    }

    // Tells each parent that this controller's stop has moved on.
    public final void notifyParents(){

        for(BaseController parent : new ArrayList<>(parents)){

            // A stopped parent runs its own onCleanup, which passes the notice up to the
            // grandparents; a parent that has not stopped retries proceed.
            if(parent.state == State.STOPPED) parent.onCleanup();
            else parent.proceed();

        }

    }

    // Drops the detached children that have stopped.
    public final void refreshChildren(){

        // Only locked children are dropped, so attached ones stay even when stopped.
        children.keySet().removeIf(child -> child.locked && child.isStopped());

    }

    /**
     * Starts the controller's own work; returns false when it failed at once, else calls
     * markStarted now or later.
     */
    public boolean onPrepare(){

        // By default the start finishes at once.
        markStarted(true);
        return true;

    }

    // Stops the controller's own work and calls markStopped now or later.
    public void onReset(boolean cause){

        // By default the stop finishes at once, through onStopped and then markStopped.
        onStopped();

    }

    public void onStopped(){

        markStopped();

    }

    // A failed start, or a failure while running, stops what was started.
    public void onFailed(){

        // From ENTERING or RUNNING this stops the controller with all false; on an already stopped
        // controller it has no effect.
        leave(stopCause, false);

    }

    // Called when the controller has stopped and whenever a child tells of its stop after that.
    public void onCleanup(){

        // Subclasses that override this must still call notifyParents, or parents waiting in
        // EXITING never go on.
        notifyParents();

    }

}
