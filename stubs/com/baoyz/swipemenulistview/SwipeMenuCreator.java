// Stands in for com.baoyz:swipemenulistview (not served by Maven Central): fills the menu of a swiped row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
