package flipboard.activities;

public interface FlipboardLocalTvActivityInjector {
  void injectLocalTvActivity(FlipboardLocalTvActivity flipboardLocalTvActivity);
}
