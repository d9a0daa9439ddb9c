;; Declares Bifoldable as a protocol with no methods, so it can only mark types as instances.
(ns ^{:doc "Bifoldable \u2014 structures folded over both type parameters.
   https://hackage.haskell.org/package/base/docs/Data-Bifoldable.html"}
  hyperfiddle.ct.bifoldable)

(defprotocol Bifoldable
  "https://hackage.haskell.org/package/base/docs/Data-Bifoldable.html#t:Bifoldable
   Marker protocol, the superclass of Bitraversable.")
