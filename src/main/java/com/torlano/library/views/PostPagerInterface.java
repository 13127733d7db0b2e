/*
 * Page navigation and removal callbacks a post page uses to drive its container.
 */
package com.torlano.library.views;

public interface PostPagerInterface
{
    void onClickLeftPost();
    void onClickRightPost();
    void removeCurrentPost();
}
