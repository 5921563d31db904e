/*
 * Lets fragments expand the host's app bar and toggle its FAB.
 */
package com.dralero.wila.ui.main;

public interface ToolbarHost {
    void setAppBarExpanded(boolean expanded);
    void setFabVisible(boolean visible);
}
