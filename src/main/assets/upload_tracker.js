// Reports the page's uploads to the app's "UploadBridge" interface:
// onUploadStart(id, names, total), onUploadProgress(id, loaded, total), onUploadEnd(id, name, ok).
// Injected after every page load, so it installs its hooks only once per page.
(function () {
  if (window.__uploadTrackerInstalled) return;
  window.__uploadTrackerInstalled = true;

  var counter = 0;

  function bridge() {
    return window.UploadBridge || null;
  }

  function describe(body) {
    // Returns {names: [...], total: bytes} for bodies that carry file data, else null.
    if (!body) return null;
    var names = [];
    var total = 0;
    if (typeof FormData !== 'undefined' && body instanceof FormData && body.forEach) {
      body.forEach(function (value) {
        if (typeof Blob !== 'undefined' && value instanceof Blob) {
          if (value.name) names.push(value.name);
          total += value.size || 0;
        }
      });
      return total > 0 || names.length ? { names: names, total: total } : null;
    }
    if (typeof Blob !== 'undefined' && body instanceof Blob) {
      if (body.name) names.push(body.name);
      return { names: names, total: body.size || 0 };
    }
    if (typeof ArrayBuffer !== 'undefined' && (body instanceof ArrayBuffer || ArrayBuffer.isView(body))) {
      return { names: names, total: body.byteLength || 0 };
    }
    return null;
  }

  function start(info) {
    var id = 'up' + (++counter) + '_' + Date.now();
    var b = bridge();
    try {
      console.log('UPIDX:start ' + id + ' ' + info.names.join(',') + ' ' + info.total);
      if (b) b.onUploadStart(id, info.names.join('\n'), info.total);
    } catch (e) {}
    return id;
  }

  function progress(id, loaded, total) {
    var b = bridge();
    try {
      if (b) b.onUploadProgress(id, loaded, total);
    } catch (e) {}
  }

  function end(id, info, ok) {
    var b = bridge();
    try {
      console.log('UPIDX:end ' + id + ' ' + ok);
      if (b) b.onUploadEnd(id, info.names.length ? info.names[0] : '', !!ok);
    } catch (e) {}
  }

  // XMLHttpRequest uploads: progress comes from xhr.upload events.
  if (window.XMLHttpRequest) {
    var send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.send = function (body) {
      var info = describe(body);
      if (info) {
        var xhr = this;
        var id = start(info);
        var done = false;
        try {
          xhr.upload.addEventListener('progress', function (e) {
            progress(id, e.loaded, e.lengthComputable ? e.total : info.total);
          });
        } catch (e) {}
        xhr.addEventListener('loadend', function () {
          if (done) return;
          done = true;
          end(id, info, xhr.status >= 200 && xhr.status < 300);
        });
      }
      return send.apply(this, arguments);
    };
  }

  // fetch uploads: no progress events, only start and end.
  if (window.fetch) {
    var fetch0 = window.fetch;
    window.fetch = function (input, init) {
      var info = describe(init && init.body);
      if (!info) return fetch0.apply(this, arguments);
      var id = start(info);
      return fetch0.apply(this, arguments).then(function (response) {
        progress(id, info.total, info.total);
        end(id, info, response && response.ok);
        return response;
      }, function (error) {
        end(id, info, false);
        throw error;
      });
    };
  }
})();
