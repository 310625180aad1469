package bridge;

import android.hardware.camera2.CameraAccessException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bridge.WebContainerState;

import java.io.IOException;

import kotlin.coroutines.Continuation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个 Bridge API 的后端实现：自描述名字 + 处理 params 产出结果。
 */
public interface ApiHandler {
    /** Bridge 方法名，如 {@code "getSystemInfo"} */
    @NonNull String getName();

    /** 能力类别，如 haptic；无类别时为 null */
    @Nullable String getCategory();

    /**
     * 是否必须在主线程执行，默认 {@code false}。
     */
    default boolean requiresUiThread() {
        // Return true only when the handler must run on the main thread. The default leaves the
        // thread to the caller.
        return false;
    }

    /**
     * 处理一次 Bridge 调用。
     *
     * @param state  容器状态
     * @param params JS 端 {@code params} 对象
     * @return 调用结果
     */
    Object handle(@NonNull WebContainerState state, @NonNull JSONObject params,
                  @NonNull Continuation<? super Object> $completion) throws CameraAccessException, IOException, JSONException;
}
