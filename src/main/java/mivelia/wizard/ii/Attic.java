package mivelia.wizard.ii;

/**
 * Placeholder implementation that does nothing.
 */
class Attic extends InformInquire {
	@Override
	protected void setupState(Object[] values) {
		// do nothing
	}

	@Override
	protected void doInform(int messageType, Object parent, String title, Object body) {
		// do nothing
	}

	@Override
	protected Integer doInquiry(Object parent, String title, Object body, Object[] labels,
	        int defaultIndex) {
		// A null selection makes inquire return 0, so every inquiry counts as cancelled.
		return null;
	}
}
