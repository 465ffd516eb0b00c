/*
 * Declares a fragment that adds nothing to the MyStayFragment it extends.
 */
package cz.solvivel.mystay.ui.fragments;

import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;

public class FragmentManagerContact extends MyStayFragment {

}
