package com.telravo.app.features.drama

/**
 * 内嵌模式下 `dramaView` 上次挂载到的容器 id，初始为 -1。
 */
internal class AttachHolder { var attachedContainerId = -1 }
