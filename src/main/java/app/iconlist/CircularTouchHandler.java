package app.iconlist;

/** 
 * A ready-to-use {@link CircularTouchListener}.
 * 
 * @see CircularTouchListener
 */
public final class CircularTouchHandler extends CircularTouchListener { }
