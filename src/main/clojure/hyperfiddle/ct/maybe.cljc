;; Implements Maybe as the deftypes Just and Nothing with value equality and printing. Just applies
;; functions, while Nothing returns itself from fmap and fapply. Both derive from the Maybe keyword
;; token, so pure under a Maybe context wraps its argument in Just. nothing is one shared instance,
;; though equality accepts any Nothing.
(ns ^{:doc "Maybe \u2014 an optional value: Just a, or Nothing.
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html

   In Haskell: data Maybe a = Nothing | Just a

   Functor and Applicative act on Just; nothing short-circuits."}
  hyperfiddle.ct.maybe
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [Applicative]]))

;; a holds the function when a Just is fapply's left operand: (fapply (just inc) nothing) is
;; nothing.
(deftype Just [a]
  Object
  (toString [_] (str "#" `Just [a]))
  (hashCode [_] (clojure.lang.Murmur3/mixCollHash (hash `Just) (hash a)))
  (equals [_ other] (and (instance? Just other) (= a (.-a ^Just other))))

  Functor
  (-fmap [_ f] (Just. (f a)))

  Applicative
  ;; Just f <*> x = fmap f x
  (-fapply [_ fa] (fmap a fa)))

(deftype Nothing []
  Object
  (toString [_] (str "#" `Nothing []))
  ;; Every Nothing hashes alike, which matches equals accepting any Nothing instance.
  (hashCode [_] (hash `Nothing))
  (equals [_ other] (instance? Nothing other))

  Functor
  (-fmap [this _f] this)

  Applicative
  (-fapply [this _fa] this))

(defmethod print-method Just [^Just v ^java.io.Writer w] (.write w (.toString v)) nil)
(defmethod print-method Nothing [^Nothing v ^java.io.Writer w] (.write w (.toString v)) nil)

(def ^{:doc "Applicative context token for Maybe: (ap/with-context Maybe (pure 1)) \u2192 (just 1)"}
  Maybe ::Maybe)
(derive Just Maybe)
(derive Nothing Maybe)

(defn just "Just :: a -> Maybe a" [a] (Just. a))

(def ^{:doc "Nothing :: Maybe a"} nothing (Nothing.))

(defmethod ap/-pure Maybe [a] (just a))

(defn just?
  "isJust :: Maybe a -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html#v:isJust"
  [m] (instance? Just m))

(defn from-just
  "fromJust :: Maybe a -> a
   https://hackage.haskell.org/package/base/docs/Data-Maybe.html#v:fromJust
   The Just value; a Just is required."
  [m] (.-a ^Just m))
