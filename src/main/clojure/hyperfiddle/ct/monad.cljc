;; Defines Monad with bind, which takes the monadic value first as the protocol does, and records
;; Applicative as its superclass in metadata. return is pure under another name, so it resolves
;; through the same dynamic context.
(ns ^{:doc "Monad \u2014 applicatives whose effects may depend on earlier results.
   https://hackage.haskell.org/package/base/docs/Control-Monad.html

   In Haskell: class Applicative m => Monad m where
     (>>=)  :: m a -> (a -> m b) -> m b
     return :: a -> m a   \u2014 return = pure"}
  hyperfiddle.ct.monad
  (:require [hyperfiddle.ct.applicative :as ap :refer [Applicative pure]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]))

(defprotocol Monad
  "https://hackage.haskell.org/package/base/docs/Control-Monad.html#t:Monad"
  (-bind [ma a->mb] "(>>=) :: m a -> (a -> m b) -> m b"))

(ensure-superclass! Monad Applicative)

(defn bind
  "(>>=) :: Monad m => m a -> (a -> m b) -> m b
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:-62--62--61-"
  [ma a->mb] (-bind ma a->mb))

;; def captures pure's function value when this namespace loads.
(def ^{:doc "return :: Monad m => a -> m a
   https://hackage.haskell.org/package/base/docs/Control-Monad.html#v:return
   Alias for pure, in the bound ap/*context*."}
  return pure)
