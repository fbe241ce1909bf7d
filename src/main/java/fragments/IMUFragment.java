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
 * Inflates R.layout.fragment_imu and logs each callback under the tag "IMUFragment".
 */
public class IMUFragment extends k_2 {
    public IMUFragment() {
        Log.d("IMUFragment", "IMUFragment()");
    }

    @Override
    public final void y(Context context) {
        Log.d("IMUFragment", "onAttach()");

        super.y(context);
    }

    @Override
    public final void z(Bundle savedInstanceState) {
        // Logs only whether a bundle was passed, never what it holds.
        Log.d("IMUFragment", "onCreate(" + (savedInstanceState == null ? "NULL" : "SAVED DATA") + ")");
        super.z(savedInstanceState);
    }

    @Override
    public final View A(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("IMUFragment", "onCreateView()");
        // With attachToRoot false, container only supplies layout parameters, and the returned
        // view is not added to it here.
        View view = inflater.inflate(R.layout.fragment_imu, container, false);

        return view;
    }

    @Override
    public final void K(Bundle savedInstanceState) {
        Log.d("IMUFragment", "onViewCreated()");
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        Log.d("IMUFragment", "onViewStateRestored()");
        // This override and those below set the inherited D instead of calling super. Only y and z
        // call super, and K and H do neither.
        D = true;
    }

    @Override
    public final void I() {
        Log.d("IMUFragment", "onStart()");
        D = true;
    }

    @Override
    public final void G() {
        Log.d("IMUFragment", "onResume()");
        D = true;
    }

    @Override
    public final void F() {
        Log.d("IMUFragment", "onPause()");
        D = true;
    }

    @Override
    public final void J() {
        Log.d("IMUFragment", "onStop()");
        D = true;
    }

    @Override
    public final void C() {
        Log.d("IMUFragment", "onDestroyView()");
        D = true;
    }

    @Override
    public final void B() {
        Log.d("IMUFragment", "onDestroy()");
        D = true;
    }

    @Override
    public final void D() {
        Log.d("IMUFragment", "onDetach()");
        D = true;
    }

    @Override
    public final void H(Bundle outState) {
        Log.d("IMUFragment", "onSaveInstanceState()");
    }
}
