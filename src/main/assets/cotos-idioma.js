// Translates the page's text into the app's interface language through the app's CotosIdioma bridge
// (IdiomaCoto.prepararWeb): texts the app knows come back at once from locales(); the rest, in groups of
// at most 40, go to traducir(), which answers through window.cotosIdiomaRespuesta(id, {ok, text}).
// Each text node keeps its Spanish source, so switching back to Español restores it.
(function () {
  if (window.cotosAplicarIdioma) return;
  var fuentes = new WeakMap(), pedidos = {}, siguiente = 0;
  function nodos() {
    var lista = [], w = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_TEXT);
    while (w.nextNode()) {
      var n = w.currentNode, padre = n.parentNode ? n.parentNode.nodeName : '';
      if (padre !== 'SCRIPT' && padre !== 'STYLE' && /\p{L}/u.test(n.nodeValue)) lista.push(n);
    }
    return lista;
  }
  function pintar(n, texto) { fuentes.get(n).pintado = texto; n.nodeValue = texto; }
  window.cotosIdiomaRespuesta = function (id, r) {
    var grupo = pedidos[id];
    delete pedidos[id];
    if (grupo && r && r.ok) grupo.forEach(function (n, i) { pintar(n, r.text[i]); });
  };
  window.cotosAplicarIdioma = function (conf) {
    var destino = conf.ui, todos = nodos();
    for (var i = 0; i < todos.length; i += 40) {
      var grupo = todos.slice(i, i + 40);
      // A node whose text the page changed since it was painted starts again from its new text.
      var textos = grupo.map(function (n) {
        var f = fuentes.get(n);
        if (!f || f.pintado !== n.nodeValue) { f = { fuente: n.nodeValue, pintado: n.nodeValue }; fuentes.set(n, f); }
        return f.fuente;
      });
      var locales = JSON.parse(CotosIdioma.locales(JSON.stringify(textos), destino));
      var faltan = [], pendientes = [];
      grupo.forEach(function (n, j) {
        if (locales[j] != null) pintar(n, locales[j]);
        else { faltan.push(n); pendientes.push(textos[j]); }
      });
      if (faltan.length) {
        var id = 'cotos' + (++siguiente);
        pedidos[id] = faltan;
        CotosIdioma.traducir(id, JSON.stringify(pendientes), destino);
      }
    }
  };
})();
