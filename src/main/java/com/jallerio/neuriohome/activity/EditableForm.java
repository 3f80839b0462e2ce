/*
 * Declares a single callback that hands an implementing form a custom View.
 */
package com.jallerio.neuriohome.activity;

import android.view.View;

public interface EditableForm {
    void onEditMenuCreated(View customView);
}
