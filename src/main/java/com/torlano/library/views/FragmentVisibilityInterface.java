/*
 * Lets a pager tell one of its pages when the page comes into view and when it leaves it.
 */
package com.torlano.library.views;

/**
 * A pager page told when it becomes the visible page or stops being it.
 */
public interface FragmentVisibilityInterface {
    void fragmentBecomeVisible();
    void fragmentBecomeHidden();
}
