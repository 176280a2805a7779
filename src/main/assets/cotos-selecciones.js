// Gives the page's selection lists (<select>) the look of the app's option cards (SeleccionesTarjetas):
// large touch targets in the app's green. Injected by IdiomaCoto.aplicarWeb before cotos-idioma.js.
(function () {
  if (document.getElementById('cotos-selecciones')) return;
  var estilo = document.createElement('style');
  estilo.id = 'cotos-selecciones';
  estilo.textContent = 'select{min-height:48px;padding:10px 14px;border:1px solid #0f7d44;border-radius:14px;' +
    'background:#ebf6ee;color:#0f7d44;font-size:17px}';
  (document.head || document.documentElement).appendChild(estilo);
})();
