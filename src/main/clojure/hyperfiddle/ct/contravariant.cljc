;; Declares Contravariant and its contramap wrapper, which moves the structure first so the
;; protocol can dispatch on it; no instances are defined here.
(ns ^{:doc "Contravariant \u2014 functors that consume rather than produce values.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html

   In Haskell: class Contravariant f where
     contramap :: (a' -> a) -> f a -> f a'"}
  hyperfiddle.ct.contravariant)

(defprotocol Contravariant
  "https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#t:Contravariant"
  (-contramap [fa f] "contramap :: (a' -> a) -> f a -> f a'"))

(defn contramap
  "contramap :: Contravariant f => (a' -> a) -> f a -> f a'
   https://hackage.haskell.org/package/base/docs/Data-Functor-Contravariant.html#v:contramap"
  [f fa] (-contramap fa f))
