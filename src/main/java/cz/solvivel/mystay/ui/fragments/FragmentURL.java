/*
 * Adds no members, so it behaves exactly as MyStayFragment.
 */
package cz.solvivel.mystay.ui.fragments;

import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;

public class FragmentURL extends MyStayFragment {

}
