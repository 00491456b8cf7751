/*
 * Hosts the password-reset fragment as the whole screen and closes when that fragment reports a
 * click on its exit view. The intent extra "param1" decides which factory builds the fragment.
 */
package com.zenvevex.rrkd.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvevex.rrkd.R;
import com.zenvevex.rrkd.base.BaseActivity;
import com.zenvevex.rrkd.fragment.ResetPwdFragment;
import com.zenvevex.rrkd.listener.OnFragmentInteractionListener;

public class ResetPwdActivity extends BaseActivity implements OnFragmentInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) { // a recreated activity gets its fragment back
            // A missing extra gives null, which selects the no-argument factory; any string, e.g.
            // "web", is passed through to the fragment.
            String webParam = getIntent().getStringExtra("param1");
            getFragmentManager().beginTransaction().add(android.R.id.content, webParam == null
                    ? ResetPwdFragment.newInstance() : ResetPwdFragment.newInstance(webParam)).commit();
        }
    }

    @Override
    public void onFragmentInteraction(View view) {
        if (view.getId() == R.id.exit) {
            finish();
        }
    }
}
