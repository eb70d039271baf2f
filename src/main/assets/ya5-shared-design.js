// Shared design for the YA5 apps' own web pages: YA5Uniform.apply(policy) sets the accent,
// opacity, text size and light or dark look that DesignRuntime hands in.
window.YA5Uniform = {
  apply: function (policy) {
    if (!policy) return false;
    var accents = {blue: '#70b2ff', teal: '#64d8cf', violet: '#c0a5ff', rose: '#ffadc4'};
    var root = document.documentElement, light = policy.brightness === 'light' ||
      (policy.brightness === 'auto' && window.matchMedia && !window.matchMedia('(prefers-color-scheme: dark)').matches);
    root.style.setProperty('--accent', accents[policy.accent] || accents.blue);
    root.style.setProperty('--opacity', String((policy.opacity == null ? 82 : policy.opacity) / 100));
    root.style.fontSize = (policy.size || 100) + '%';
    if (document.body) { document.body.classList.toggle('light', light); document.body.dataset.layout = policy.layout || 'glass'; }
    return true;
  }
};
