package fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.k_2;

import com.sysator.aicapture.R;

/**
 * Inflates R.layout.fragment_depth and logs each callback under the tag "DepthFragment".
 */
public class DepthFragment extends k_2 {
    public DepthFragment() {
        Log.d("DepthFragment", "DepthFragment()");
    }

    @Override
    public final void y(Context context) {
        Log.d("DepthFragment", "onAttach()");

        super.y(context);
    }

    @Override
    public final void z(Bundle savedInstanceState) {
        // Logs only whether a bundle was passed, never what it holds.
        Log.d("DepthFragment", "onCreate(" + (savedInstanceState == null ? "NULL" : "SAVED DATA") + ")");
        super.z(savedInstanceState);
    }

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DepthFragment", "onCreateView()");
        // With attachToRoot false, container only supplies layout parameters, and the returned
        // view is not added to it here.
        View view = inflater.inflate(R.layout.fragment_depth, container, false);

        return view;
    }

    @Override
    public final void K(Bundle savedInstanceState) {
        Log.d("DepthFragment", "onViewCreated()");
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        Log.d("DepthFragment", "onViewStateRestored()");
        // This override and those below set the inherited D instead of calling super. Only y and z
        // call super, and K and H do neither.
        D = true;
    }

    @Override
    public final void I() {
        Log.d("DepthFragment", "onStart()");
        D = true;
    }

    @Override
    public final void G() {
        Log.d("DepthFragment", "onResume()");
        D = true;
    }

    @Override
    public final void F() {
        Log.d("DepthFragment", "onPause()");
        D = true;
    }

    @Override
    public final void J() {
        Log.d("DepthFragment", "onStop()");
        D = true;
    }

    @Override
    public final void C() {
        Log.d("DepthFragment", "onDestroyView()");
        D = true;
    }

    @Override
    public final void B() {
        Log.d("DepthFragment", "onDestroy()");
        D = true;
    }

    @Override
    public final void D() {
        Log.d("DepthFragment", "onDetach()");
        D = true;
    }

    @Override
    public final void H(Bundle outState) {
        Log.d("DepthFragment", "onSaveInstanceState()");
    }
}
