package app.bridge;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Clears the owner's pending callback and deletes the temporary file on completion. */
public final class DeleteFileCallback implements Function1 {
  public final WebContainerHelper owner;
  public final File file;

  public DeleteFileCallback(WebContainerHelper owner, File file) {
    this.owner = owner;
    this.file = file;
  }

  @Override
  public Object invoke(Object obj) {
    this.owner.videoResultCallback = null;
    // The boolean result is ignored, so a file that cannot be removed stays behind without any
    // signal.
    this.file.delete();
    return Unit.INSTANCE;
  }
}
