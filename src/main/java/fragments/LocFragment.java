/*
 * Shows the fragment_loc layout and writes a debug line under the tag LocFragment from its
 * constructor and from each lifecycle callback it overrides, so the log traces the order in which
 * the fragment framework drives it. It holds no fields and shares no state, and besides logging
 * its only work is inflating the layout. Every override is final, so a subclass cannot change this
 * behaviour.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sysator.aicapture.R;

public class LocFragment extends Fragment {
    /**
     * Kept public and argument-free because the fragment framework re-creates fragments through
     * this constructor on restore.
     */
    public LocFragment() {
        Log.d("LocFragment", "LocFragment()");
    }

    @Override
    public final void onAttach(Context context) {
        Log.d("LocFragment", "onAttach()");

        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The log reads NULL on a first creation and SAVED DATA when a bundle from an earlier
        // instance is passed, which tells fresh starts apart from re-creations.
        Log.d("LocFragment", "onCreate(" + (savedInstanceState == null ? "NULL" : "SAVED DATA") + ")");
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LocFragment", "onCreateView()");
        // attachToRoot is false because the framework adds the returned view to container itself;
        // container only supplies layout parameters for the inflated root.
        View view = inflater.inflate(R.layout.fragment_loc, container, false);

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("LocFragment", "onViewCreated()");
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        Log.d("LocFragment", "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public final void onStart() {
        Log.d("LocFragment", "onStart()");
        super.onStart();
    }

    @Override
    public final void onResume() {
        Log.d("LocFragment", "onResume()");
        super.onResume();
    }

    @Override
    public final void onPause() {
        Log.d("LocFragment", "onPause()");
        super.onPause();
    }

    @Override
    public final void onStop() {
        Log.d("LocFragment", "onStop()");
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        Log.d("LocFragment", "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        Log.d("LocFragment", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        Log.d("LocFragment", "onDetach()");
        super.onDetach();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.d("LocFragment", "onSaveInstanceState()");
    }
}
