/* Stand-in for the app framework's fragment base: a plain androidx Fragment. */
package com.renvolia.framework.controller.fragment;

import androidx.fragment.app.Fragment;

public class AimFragment extends Fragment {
}
