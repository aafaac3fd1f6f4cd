/*
 * Reports whether a view is busy with a touch, as read by ViewUtils.inhibitScroll.
 */
package iOS.widget;

public interface TouchOccupier {
    boolean touchOccupied();
}
