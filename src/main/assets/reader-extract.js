// Run in the article's page after Readability.js (WebDetailView.injectReadability): the value of its last
// expression is the page's ReaderDocument, {method, payload: {document}}, with no document when the page has
// no article.
(function () {
    var article = new Readability(document.cloneNode(true)).parse();
    if (article) {
        var image = document.querySelector('meta[property="og:image"]') || document.querySelector('img');
        article.leadingImage = image ? (image.content || image.src) : null;
    }
    return {method: 'readability', payload: {document: article}};
})();
