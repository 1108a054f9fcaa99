// Injected into WebView pages after window.__jalvibex_options is set. Reports the page rects of
// password fields, input focus, and (when options.captureNetwork is set) fetch, XMLHttpRequest and
// WebSocket traffic, as JSON messages {sequence, timestamp, source, action, message, data}.
(function () {
    if (window.__jalvibex_instance) {
        return;
    }

    var options = window.__jalvibex_options || {};
    var maxBody = options.maxNetworkBodySize || 0;
    var counter = 0;
    var port = null;
    var queue = [];

    function nextId() {
        counter += 1;
        return Date.now() + '-' + counter;
    }

    function send(sequence, source, action, data) {
        var json = JSON.stringify({
            sequence: sequence, timestamp: Date.now(), source: source, action: action, data: data
        });
        if (window.JalvibexJsListener && window.JalvibexJsListener.onDataEntry) {
            window.JalvibexJsListener.onDataEntry(json);
        } else if (port) {
            port.postMessage('@@BGSMSG@@' + json);
        } else {
            queue.push(json);
        }
    }

    // The app hands over a message port when the JavaScript interface is not there.
    window.addEventListener('message', function (e) {
        if (e.data === '@@BGSMSG@@-COMMINIT' && e.ports && e.ports.length > 0) {
            port = e.ports[0];
            while (queue.length > 0) {
                port.postMessage('@@BGSMSG@@' + queue.shift());
            }
        }
    });

    function sensitiveViews() {
        var views = [];
        var fields = document.querySelectorAll('input[type=password]');
        for (var i = 0; i < fields.length; i++) {
            var r = fields[i].getBoundingClientRect();
            if (r.width <= 0 || r.height <= 0) {
                continue;
            }
            views.push({
                type: 'password',
                rect: {
                    left: Math.floor(r.left + window.scrollX), top: Math.floor(r.top + window.scrollY),
                    right: Math.ceil(r.right + window.scrollX), bottom: Math.ceil(r.bottom + window.scrollY)
                }
            });
        }
        return views;
    }

    function sync() {
        send(nextId(), 'page', 'onViewsUpdated', sensitiveViews());
    }

    var syncTimer = null;

    function scheduleSync() {
        if (syncTimer === null) {
            syncTimer = setTimeout(function () {
                syncTimer = null;
                sync();
            }, 50);
        }
    }

    function isEditable(el) {
        return el && (el.tagName === 'INPUT' || el.tagName === 'TEXTAREA' || el.isContentEditable);
    }

    document.addEventListener('focusin', function (e) {
        send(nextId(), 'page', 'onFocusChanged', isEditable(e.target) ? 'focus' : 'blur');
    }, true);
    document.addEventListener('focusout', function () {
        send(nextId(), 'page', 'onFocusChanged', 'blur');
    }, true);
    window.addEventListener('scroll', scheduleSync, true);
    window.addEventListener('resize', scheduleSync);
    if (window.MutationObserver) {
        new MutationObserver(scheduleSync).observe(document.documentElement, {childList: true, subtree: true});
    }

    function bodyOf(value) {
        if (value === undefined || value === null) {
            return {size: 0, noBodyReason: 'None'};
        }
        if (typeof value !== 'string') {
            return {size: 0, noBodyReason: 'UnsupportedContentType'};
        }
        if (value.length > maxBody) {
            return {size: value.length, noBodyReason: 'SizeTooLarge'};
        }
        return {size: value.length, body: value};
    }

    // Missing parts are left out: the app rejects a message whose headers, body or attributes are
    // null.
    function network(id, stage, requestType, url, method, headers, body, attributes) {
        var data = {
            stage: stage, requestType: requestType, url: String(url), method: method,
            timing: {timeOrigin: performance.timeOrigin, startTime: performance.now()}
        };
        if (headers) {
            data.headers = headers;
        }
        if (body) {
            data.body = body;
        }
        if (attributes) {
            data.attributes = attributes;
        }
        send(id, 'network', 'network', data);
    }

    function headersOf(h) {
        var result = {};
        if (h && h.forEach) {
            h.forEach(function (value, name) { result[name] = value; });
        }
        return result;
    }

    if (options.captureNetwork) {
        if (window.fetch) {
            var originalFetch = window.fetch;
            window.fetch = function (input, init) {
                var id = nextId();
                var url = typeof input === 'string' ? input : (input && input.url) || String(input);
                var method = (init && init.method) || (input && input.method) || 'GET';
                network(id, 'start', 'fetch', url, method,
                    headersOf(new Headers((init && init.headers) || (input && input.headers) || {})),
                    bodyOf(init && init.body));
                return originalFetch.apply(this, arguments).then(function (response) {
                    response.clone().text().then(function (text) {
                        network(id, 'complete', 'fetch', url, method, headersOf(response.headers), bodyOf(text),
                            {status: response.status, statusText: response.statusText});
                    }, function () {
                        network(id, 'complete', 'fetch', url, method, headersOf(response.headers),
                            {size: 0, noBodyReason: 'CantReadData'},
                            {status: response.status, statusText: response.statusText});
                    });
                    return response;
                }, function (error) {
                    network(id, 'error', 'fetch', url, method, {}, null, {status: 0, statusText: String(error)});
                    throw error;
                });
            };
        }

        var xhrOpen = XMLHttpRequest.prototype.open;
        var xhrSend = XMLHttpRequest.prototype.send;
        var xhrSetHeader = XMLHttpRequest.prototype.setRequestHeader;
        XMLHttpRequest.prototype.open = function (method, url) {
            this.__jalvibex = {id: nextId(), method: method, url: url, headers: {}};
            return xhrOpen.apply(this, arguments);
        };
        XMLHttpRequest.prototype.setRequestHeader = function (name, value) {
            if (this.__jalvibex) {
                this.__jalvibex.headers[name] = value;
            }
            return xhrSetHeader.apply(this, arguments);
        };
        XMLHttpRequest.prototype.send = function (body) {
            var xhr = this;
            var info = xhr.__jalvibex;
            if (info) {
                network(info.id, 'start', 'xhr', info.url, info.method, info.headers, bodyOf(body));
                xhr.addEventListener('loadend', function () {
                    var headers = {};
                    (xhr.getAllResponseHeaders() || '').trim().split(/[\r\n]+/).forEach(function (line) {
                        var i = line.indexOf(':');
                        if (i > 0) {
                            headers[line.substring(0, i).trim()] = line.substring(i + 1).trim();
                        }
                    });
                    var text = (xhr.responseType === '' || xhr.responseType === 'text') ? xhr.responseText : null;
                    var attributes = {status: xhr.status, statusText: xhr.statusText};
                    if (xhr.status === 0) {
                        network(info.id, 'error', 'xhr', info.url, info.method, headers, null, attributes);
                    } else {
                        network(info.id, 'complete', 'xhr', info.url, info.method, headers, bodyOf(text), attributes);
                    }
                });
            }
            return xhrSend.apply(this, arguments);
        };

        if (window.WebSocket) {
            var OriginalWebSocket = window.WebSocket;
            var TrackedWebSocket = function (url, protocols) {
                var socket = protocols === undefined ? new OriginalWebSocket(url) : new OriginalWebSocket(url, protocols);
                var id = nextId();
                network(id, 'create', 'ws', url, 'GET', {}, null);
                socket.addEventListener('open', function () {
                    network(id, 'open', 'ws', url, 'GET', {}, null, {status: 101});
                });
                socket.addEventListener('message', function (e) {
                    network(id, 'message', 'ws', url, 'GET', null, bodyOf(e.data));
                });
                socket.addEventListener('close', function (e) {
                    network(id, 'close', 'ws', url, 'GET', {}, bodyOf(e.reason), {status: e.code});
                });
                socket.addEventListener('error', function () {
                    network(id, 'error', 'ws', url, 'GET', {}, null, {statusText: 'error'});
                });
                var originalSend = socket.send;
                socket.send = function (data) {
                    network(id, 'send', 'ws', url, 'GET', null, bodyOf(data));
                    return originalSend.apply(socket, arguments);
                };
                return socket;
            };
            TrackedWebSocket.prototype = OriginalWebSocket.prototype;
            TrackedWebSocket.CONNECTING = OriginalWebSocket.CONNECTING;
            TrackedWebSocket.OPEN = OriginalWebSocket.OPEN;
            TrackedWebSocket.CLOSING = OriginalWebSocket.CLOSING;
            TrackedWebSocket.CLOSED = OriginalWebSocket.CLOSED;
            window.WebSocket = TrackedWebSocket;
        }
    }

    window.__jalvibex_instance = {sync: sync};
    sync();
})();
