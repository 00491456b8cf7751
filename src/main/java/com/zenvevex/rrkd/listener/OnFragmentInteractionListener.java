/*
 * Lets a fragment pass a clicked view up to the activity that hosts it.
 */
package com.zenvevex.rrkd.listener;

import android.view.View;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(View view);
}
