package app.download

/** Posted when premium has been bought, so that the screens hide their ads. */
class PremiumBoughtEvent
