@file:JvmName("EventBridgeKt")

package com.telravo.app.features.webview.jsbridge

/**
 * JS 侧 PaopaoBridge 初始化脚本
 * 将此脚本注入到 H5 页面，提供 PaopaoBridge.callNative() 方法
 *
 * 通信通道（per-platform）：
 *   · iOS  → window.webkit.messageHandlers.paopaoBridge.postMessage(payload)
 *            利用 WKScriptMessageHandler，console.log 不会被拦截。
 *   · Android → console.log('[PAOPAO_BRIDGE_CALL]' + payload)
 *            由 WebChromeClient.onConsoleMessage 拦截。
 *
 * H5 调用请统一走 `PaopaoBridge.callNative(method, params)`，内部自动选择通道。
 */
val EVENT_BRIDGE_INIT_JS = """
(function() {
    if (window.__paopaoBridgeInitialized) {
        console.log('[PaopaoBridge] Already initialized, skipping');
        return;
    }
    window.__paopaoBridgeInitialized = true;

    // 调试开关（默认开，可由业务关闭：window.__PAOPAO_BRIDGE_DEBUG = false;）
    if (typeof window.__PAOPAO_BRIDGE_DEBUG === 'undefined') {
        window.__PAOPAO_BRIDGE_DEBUG = true;
    }
    function _dbg() {
        if (!window.__PAOPAO_BRIDGE_DEBUG) return;
        try { console.log.apply(console, arguments); } catch (e) {}
    }

    // 全局 PaopaoBridge 对象
    window.PaopaoBridge = {
        _callbacks: {},
        _callbackIdCounter: 0,
        _initialized: true,

        /**
         * 调用原生方法（底层 API）
         * @param {string} method - 方法名
         * @param {object} params - 参数对象
         * @returns {Promise} 返回 Promise
         */
        callNative: function(method, params) {
            if (params === void 0) { params = {}; }

            return new Promise((resolve, reject) => {
                const callbackId = 'cb_' + Date.now() + '_' + (++this._callbackIdCounter);
                const startTs = Date.now();

                // 注册回调
                this._callbacks[callbackId] = {
                    resolve: resolve,
                    reject: reject,
                    timestamp: startTs,
                    method: method
                };

                // 按平台选择通道：
                //  · iOS  走 window.webkit.messageHandlers.paopaoBridge.postMessage(JSON 字符串)
                //    —— 原生由 WKScriptMessageHandler 接收，console.log 不会被拦截。
                //  · Android/其它 走 console.log('[PAOPAO_BRIDGE_CALL]' + payload)
                //    —— 原生由 WebChromeClient.onConsoleMessage 拦截。
                const payload = JSON.stringify({
                    callbackId: callbackId,
                    method: method,
                    params: params
                });

                const hasIosBridge = !!(window.webkit
                    && window.webkit.messageHandlers
                    && window.webkit.messageHandlers.paopaoBridge
                    && typeof window.webkit.messageHandlers.paopaoBridge.postMessage === 'function');

                if (hasIosBridge) {
                    _dbg('[PaopaoBridge][→Native][ios]', 'method=' + method, 'callbackId=' + callbackId, 'payloadLen=' + payload.length);
                    try {
                        window.webkit.messageHandlers.paopaoBridge.postMessage(payload);
                    } catch (e) {
                        console.error('[PaopaoBridge][→Native][ios] postMessage failed, fallback to console.log', e);
                        console.log('[PAOPAO_BRIDGE_CALL]' + payload);
                    }
                } else {
                    _dbg('[PaopaoBridge][→Native][android]', 'method=' + method, 'callbackId=' + callbackId, 'payloadLen=' + payload.length);
                    console.log('[PAOPAO_BRIDGE_CALL]' + payload);
                }

            });
        },

        /**
         * 处理 Native 返回的回调
         */
        _handleCallback: function(callbackId, result) {
            const callback = this._callbacks[callbackId];
            if (!callback) {
                console.warn('[PaopaoBridge][←Native] unknown callbackId=' + callbackId);
                return;
            }
            const costMs = Date.now() - (callback.timestamp || Date.now());
            const code = (result && typeof result.code !== 'undefined') ? result.code : 'N/A';
            const msg = (result && typeof result.msg !== 'undefined') ? result.msg : 'N/A';
            _dbg('[PaopaoBridge][←Native]', 'method=' + callback.method, 'callbackId=' + callbackId, 'code=' + code, 'msg=' + msg, 'cost=' + costMs + 'ms');

            delete this._callbacks[callbackId];
            if (result && result.code === 200) {
                callback.resolve(result);
            } else {
                callback.reject(new Error((result && result.msg) || 'Unknown error'));
            }
        }
    };

    // 监听 Native 回调
    window.addEventListener('paopao_bridge_callback', function(event) {
        const detail = event.detail;
        if (detail && detail.callbackId && detail.result) {
            window.PaopaoBridge._handleCallback(detail.callbackId, detail.result);
        } else {
            console.warn('[PaopaoBridge][←Native] malformed event.detail', detail);
        }
    });

    // ================================================================
    //  兼容层：暴露 window.kmpJsBridge
    //  H5 bundle 旧版本仍用 kmpJsBridge.callNative(method, paramsJsonStr, callback)
    //  将回调风格代理到新的 PaopaoBridge.callNative (Promise 风格)
    // ================================================================
    if (!window.kmpJsBridge) {
        window.kmpJsBridge = {
            callNative: function(method, paramsStr, callback) {
                _dbg('[kmpJsBridge][compat]', 'method=' + method, 'paramsLen=' + (paramsStr || '').length);
                var params = {};
                try {
                    params = (typeof paramsStr === 'string' && paramsStr) ? JSON.parse(paramsStr) : (paramsStr || {});
                } catch (e) { params = {}; }
                window.PaopaoBridge.callNative(method, params)
                    .then(function(result) {
                        if (callback) callback(JSON.stringify(result));
                    })
                    .catch(function(err) {
                        if (callback) callback(JSON.stringify({ code: 500, msg: (err && err.message) || 'error', data: null }));
                    });
            }
        };
        _dbg('[PaopaoBridge] kmpJsBridge compat shim installed');
    }

    console.log('[PaopaoBridge] Initialized with event-based bridge (console.log channel)');

    // ================================================================
    //  快捷方法：让 H5 可以直接 PaopaoBridge.logout() / PaopaoBridge.openPage() 调用
    //  内部全部代理到 callNative，与直接调 callNative('logout') 等价。
    //  使用 Proxy 实现：任何未定义的属性访问都会被代理为一个返回 callNative(method, params) 的函数。
    //  这样无论原生注册了什么方法，H5 都可以 PaopaoBridge.xxx(params) 直接调。
    // ================================================================
    if (typeof Proxy !== 'undefined') {
        window.PaopaoBridge = new Proxy(window.PaopaoBridge, {
            get: function(target, prop) {
                if (prop in target) return target[prop];
                // 任何未定义属性 → 返回一个函数，调用时代理到 callNative
                return function(params) {
                    return target.callNative(prop, params || {});
                };
            }
        });
        _dbg('[PaopaoBridge] Proxy shortcut enabled');
    }
})();
""".trimIndent()
