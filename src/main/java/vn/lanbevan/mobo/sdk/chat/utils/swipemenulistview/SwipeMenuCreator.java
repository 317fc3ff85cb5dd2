package vn.lanbevan.mobo.sdk.chat.utils.swipemenulistview;

/**
 * Fills the menu of a row when that row is first swiped open.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
