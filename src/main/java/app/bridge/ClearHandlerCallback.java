package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Clears the owner's pending callback once the awaiting coroutine completes. */
public final class ClearHandlerCallback implements Function1<Object, Unit> {
  public final WebContainerHelper owner;

  public ClearHandlerCallback(WebContainerHelper owner) {
    this.owner = owner;
  }

  @Override
  public Unit invoke(Object obj) {
    // Drops the reference so the helper stops holding a callback for a finished coroutine.
    this.owner.pickContactCallback = null;
    return Unit.INSTANCE;
  }
}
