// Tells the app's "AndroidBridge" interface about page scrolling: onScroll() (throttled) and
// onSwipe("down") / onSwipe("up") for each step of about 40 px in one direction ("down" hides
// the dock, two "up" steps show it again). Injected after every page load, so it installs its
// listener only once per page.
(function () {
  if (window.__scrollHookInstalled) return;
  window.__scrollHookInstalled = true;

  var STEP = 40;
  var THROTTLE_MS = 150;
  var lastTop = new WeakMap();
  var travel = 0;
  var lastReport = 0;

  function bridge() {
    return window.AndroidBridge || null;
  }

  function topOf(target) {
    if (!target || target === document || target === window || target === document.documentElement || target === document.body) {
      return window.pageYOffset || (document.scrollingElement ? document.scrollingElement.scrollTop : 0);
    }
    return target.scrollTop || 0;
  }

  function onScroll(event) {
    var target = event.target || document;
    var key = (target === window || target === document.documentElement || target === document.body) ? document : target;
    var top = topOf(key);
    var previous = lastTop.has(key) ? lastTop.get(key) : top;
    lastTop.set(key, top);
    var delta = top - previous;
    if (delta === 0) return;
    // A change of direction restarts the travel count.
    if ((delta > 0) !== (travel > 0)) travel = 0;
    travel += delta;
    var b = bridge();
    if (!b) return;
    var now = Date.now();
    if (now - lastReport >= THROTTLE_MS) {
      lastReport = now;
      try { b.onScroll(); } catch (e) {}
    }
    if (Math.abs(travel) >= STEP) {
      var direction = travel > 0 ? 'down' : 'up';
      travel = 0;
      try { b.onSwipe(direction); } catch (e) {}
    }
  }

  // Capture on document also sees scrolls of inner scrolling elements, which do not bubble.
  document.addEventListener('scroll', onScroll, { capture: true, passive: true });
})();
