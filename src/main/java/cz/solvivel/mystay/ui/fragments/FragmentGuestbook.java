/*
 * Subclass of MyStayFragment that adds nothing, so all behaviour comes from that base.
 */
package cz.solvivel.mystay.ui.fragments;

import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;

public class FragmentGuestbook extends MyStayFragment {
}
