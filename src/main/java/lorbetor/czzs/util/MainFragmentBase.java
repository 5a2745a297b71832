/*
 * Lets an implementer set up the click handling of a given FloatingActionButton.
 */
package lorbetor.czzs.util;

import android.support.design.widget.FloatingActionButton;

public interface MainFragmentBase {
    void setFabOnClick(FloatingActionButton fab);
}
