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
 * Inflates R.layout.fragment_pose and logs each callback under the tag "PoseFragment".
 */
public class PoseFragment extends k_2 {
    public PoseFragment() {
        Log.d("PoseFragment", "PoseFragment()");
    }

    @Override
    public final void y(Context context) {
        Log.d("PoseFragment", "onAttach()");

        super.y(context);
    }

    @Override
    public final void z(Bundle savedInstanceState) {
        // Logs only whether a bundle was passed, never what it holds.
        Log.d("PoseFragment", "onCreate(" + (savedInstanceState == null ? "NULL" : "SAVED DATA") + ")");
        super.z(savedInstanceState);
    }

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("PoseFragment", "onCreateView()");
        // With attachToRoot false, container only supplies layout parameters, and the returned
        // view is not added to it here.
        View view = inflater.inflate(R.layout.fragment_pose, container, false);

        return view;
    }

    @Override
    public final void K(Bundle savedInstanceState) {
        Log.d("PoseFragment", "onViewCreated()");
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        Log.d("PoseFragment", "onViewStateRestored()");
        // This override and those below set the inherited D instead of calling super. Only y and z
        // call super, and K and H do neither.
        D = true;
    }

    @Override
    public final void I() {
        Log.d("PoseFragment", "onStart()");
        D = true;
    }

    @Override
    public final void G() {
        Log.d("PoseFragment", "onResume()");
        D = true;
    }

    @Override
    public final void F() {
        Log.d("PoseFragment", "onPause()");
        D = true;
    }

    @Override
    public final void J() {
        Log.d("PoseFragment", "onStop()");
        D = true;
    }

    @Override
    public final void C() {
        Log.d("PoseFragment", "onDestroyView()");
        D = true;
    }

    @Override
    public final void B() {
        Log.d("PoseFragment", "onDestroy()");
        D = true;
    }

    @Override
    public final void D() {
        Log.d("PoseFragment", "onDetach()");
        D = true;
    }

    @Override
    public final void H(Bundle outState) {
        Log.d("PoseFragment", "onSaveInstanceState()");
    }
}
