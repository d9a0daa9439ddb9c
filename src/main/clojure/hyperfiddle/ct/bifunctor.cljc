;; Declares Bifunctor and its bimap wrapper, which takes the two functions first and passes the
;; structure first to -bimap so the protocol can dispatch on it.
(ns ^{:doc "Bifunctor \u2014 structures mapped over both type parameters.
   https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html

   In Haskell: class Bifunctor p where
     bimap :: (a -> b) -> (c -> d) -> p a c -> p b d"}
  hyperfiddle.ct.bifunctor)

(defprotocol Bifunctor
  "https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html#t:Bifunctor"
  (-bimap [p f g] "bimap :: (a -> b) -> (c -> d) -> p a c -> p b d"))

(defn bimap
  "bimap :: Bifunctor p => (a -> b) -> (c -> d) -> p a c -> p b d
   https://hackage.haskell.org/package/base/docs/Data-Bifunctor.html#v:bimap"
  [f g p] (-bimap p f g))
