/*
 * Lets a host expose its current AppFunctionHost; callers must handle null.
 */
package com.zenlavan.container.functions

// 由宿主实现，提供当前的 AppFunctionHost（可能为空）。
internal interface AppFunctionHostProvider {
    val appFunctionHost: AppFunctionHost?
}
