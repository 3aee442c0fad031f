// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library): the builder that
// gives a PullToRefreshLayout its listener and pullable children.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	private ActionBarPullToRefresh() {
	}

	public static SetupWizard from(Activity activity) {
		return new SetupWizard(activity);
	}

	public static class SetupWizard {

		private final Activity activity;
		private boolean allChildrenArePullable;
		private OnRefreshListener listener;

		SetupWizard(Activity activity) {
			this.activity = activity;
		}

		/** Every child of the layout starts a pull when it is scrolled to its top. */
		public SetupWizard allChildrenArePullable() {
			allChildrenArePullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setUp(listener, allChildrenArePullable);
		}
	}
}
