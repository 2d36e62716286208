// Added at document start to the server's pages. Tells the app through the "mostTouch" listener
// whether pulling down may refresh the page: "0" when the touch starts inside an element that is
// scrolled down, "1" otherwise. The page's own scrolling is checked by the app.
(function () {
    function insideScrolled(element) {
        for (; element && element !== document.documentElement; element = element.parentElement) {
            if (element.scrollTop > 0) return true;
        }
        return false;
    }
    document.addEventListener('touchstart', function (event) {
        mostTouch.postMessage(insideScrolled(event.target) ? '0' : '1');
    }, { capture: true, passive: true });
})();
