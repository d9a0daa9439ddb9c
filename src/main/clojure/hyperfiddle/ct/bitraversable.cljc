;; Defines a protocol for traversing both sides of a two-parameter structure with applicative
;; effects, and a curried bitraverse that takes the two functions first and the structure last.
;; bisequenceA is bitraverse with identity on both sides. On the JVM, map entries get an instance
;; that combines the key's and value's effects with liftA2 and rebuilds the entry. An identity-law
;; check and inline tests run it against Maybe, Either, vector and Identity results.
(ns ^{:doc "Bitraversable \u2014 effectful traversal over both type parameters.\n   https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html\n\n   In Haskell: class (Bifunctor t, Bifoldable t) => Bitraversable t where\n     bitraverse :: Applicative f => (a -> f c) -> (b -> f d) -> t a b -> f (t c d)\n\n   Bitraversable is to Bifunctor what Traversable is to Functor: it adds\n   effectful traversal over BOTH type parameters simultaneously, threading\n   applicative effects through the structure.\n\n   Laws:\n     bitraverse (Identity . f) (Identity . g) \u2261 Identity . bimap f g  \u2014 identity\n     bitraverse (Compose . fmap g1 . f1) (Compose . fmap g2 . f2)\n       \u2261 Compose . fmap (bitraverse g1 g2) . bitraverse f1 f2          \u2014 composition\n\n   Relationship to Traversable:\n     For types that are both Bitraversable and Traversable, Traversable's\n     traverse applies to the SECOND parameter only. Bitraversable gives\n     access to both.\n\n   Instances in this file:   MapEntry (canonical product)\n   Instances elsewhere:      CofreeF (cofree.cljc)\n\n   Not implemented:\n     bisequence, bifor, bimapM, biforM \u2014 derived combinators.\n     bifor = flip bitraverse. bimapM = bitraverse for Monad contexts."}
  hyperfiddle.ct.bitraversable
  (:require [hyperfiddle.ct.bifunctor :as bi :refer [Bifunctor bimap]]
            [hyperfiddle.ct.bifoldable :refer [Bifoldable]]
            [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.identity :refer [->Identity runIdentity]]
            [hyperfiddle.ct.applicative :as ap :refer [liftA2]]
            [hyperfiddle.ct.compose :refer [->ComposeCtx getCompose]]
            [hyperfiddle.ct.either :refer [Either right left right?]]
            [hyperfiddle.ct.maybe :refer [Maybe just nothing just?]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass! curry]]
            [hyperfiddle.rcf :refer [tests]])
  (:import [hyperfiddle.ct.identity Identity]
           [hyperfiddle.ct.compose Compose]))

(defprotocol Bitraversable
  "https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html#t:Bitraversable
   Types with two type parameters that can both be traversed with effectful
   functions, preserving the structure's shape."
  ;; The structure comes first so that protocol dispatch happens on it. The public bitraverse moves
  ;; it from last place to first.
  (-bitraverse [tab a->fc b->fd]
    "bitraverse :: Applicative f => (a -> f c) -> (b -> f d) -> t a b -> f (t c d)
     Apply effectful functions to both type parameters, threading effects."))

(ensure-superclass! Bitraversable Bifunctor Bifoldable)

(defn bitraverse
  "bitraverse :: (Bitraversable t, Applicative f) => (a -> f c) -> (b -> f d) -> t a b -> f (t c d)
   https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html#v:bitraverse
   Apply effectful functions to both type parameters, threading the effects.

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:curried true
   :arglists '(^{:curried true} [a->fc...] ^{:curried true} [a->fc b->fd...] [a->fc b->fd tab])}
  ;; The one-function arity returns a fn with two shapes. Given a function and a structure, it
  ;; finishes the call. Given only the function, it returns the single-argument fn from the
  ;; two-function arity. So ((bitraverse f) g p) and (((bitraverse f) g) p) both equal (bitraverse
  ;; f g p).
  ([a->fc] (fn
             ([b->fd tab] (bitraverse a->fc b->fd tab))
             ([b->fd] (bitraverse a->fc b->fd))))
  ([a->fc b->fd] (fn [tab] (bitraverse a->fc b->fd tab)))
  ;; Every curried path ends here, reordering the arguments so the structure is the dispatch
  ;; target.
  ([a->fc b->fd tab] (-bitraverse tab a->fc b->fd)))

(defn bisequenceA
  "bisequenceA :: (Bitraversable t, Applicative f) => t (f a) (f b) -> f (t a b)
   https://hackage.haskell.org/package/base/docs/Data-Bitraversable.html#v:bisequenceA
   Evaluate both effectful components and collect results."
  [tab]
  ;; Each component is already an applicative value, so identity passes it through unchanged and
  ;; liftA2 only combines them. For example, (pair (just :a) (just :b)) becomes (just (pair :a
  ;; :b)).
  (bitraverse identity identity tab))

;; -------------------------------------------------------------------------
;; MapEntry Bitraversable — the canonical product bitraversable.
;; A MapEntry [a b] has exactly two components. bitraverse traverses the
;; key with the first function and the value with the second, sequencing
;; effects left-to-right via Applicative.
;; -------------------------------------------------------------------------

#?(:clj
   ;; Only the JVM branch of the reader conditional extends the protocol. No ClojureScript instance
   ;; is defined here.
   (extend-type clojure.lang.AMapEntry
     Bitraversable
     ;; The key function is called before the value function because arguments are evaluated left
     ;; to right. How their results combine, including any short-circuit, is decided entirely by
     ;; liftA2 for the applicative they return.
     (-bitraverse [entry a->fc b->fd]
       ;; The entry is rebuilt with MapEntry/create, so the result is again a map entry that holds
       ;; the new key and value.
       (liftA2 (fn [k v] (clojure.lang.MapEntry/create k v))
               (a->fc (key entry))
               (b->fd (val entry))))))

;; -------------------------------------------------------------------------
;; Laws
;; -------------------------------------------------------------------------

(defn identity-law
  "bitraverse Identity Identity ≡ Identity . bimap id id ≡ Identity.
   Traversing with the trivial Identity applicative is a no-op."
  [p]
  ;; The law holds only if Identity values compare by their contents, since two separate ->Identity
  ;; calls are compared with =.
  (= (bitraverse ->Identity ->Identity p)
     (->Identity p)))

;; Builds a real MapEntry so the tests dispatch to the AMapEntry instance. A plain vector such as
;; [1 2] is not an AMapEntry.
(defn- ^:no-doc pair [a b] (clojure.lang.MapEntry/create a b))

(tests
 (identity-law (pair 1 "hello"))
 := true

 ;; MapEntry bitraverse: traverse key and value with Maybe
 (bitraverse (fn [k] (just (inc k))) (fn [v] (just (str v))) (pair 10 :foo))
 := (just (pair 11 ":foo"))

 ;; Short-circuit on first nothing
 (bitraverse (fn [_] nothing) (fn [v] (just v)) (pair 1 2))
 := nothing

 ;; bisequenceA: collect Just values
 (bisequenceA (pair (just :a) (just :b)))
 := (just (pair :a :b))

 ;; A computation producing two values: bitraverse with writer-like
 (bitraverse (fn [k] [(inc k) :kv])
             ;; With vectors as the applicative, the expected result shows the rebuilt pair
             ;; followed by the key's tag and then the value's tag, in that order.
             (fn [v] [(str v) :vv])
             (pair 1 2))
 := [(pair 2 "2") :kv :vv]

 ;; bitraverse with Either: short-circuit on first left
 (bitraverse (fn [_] (left :err1))
             ;; The key returns left :err1, so the whole result is that left even though the value
             ;; returns right.
             (fn [_] (right 2))
             (pair 1 1))
 := (left :err1)

 ;; Here the key succeeds and the value returns left :err2, so the value's error becomes the
 ;; result.
 (bitraverse (fn [k] (right (inc k)))
             (fn [_] (left :err2))
             (pair 1 1))
 := (left :err2)

 ;; bitraverse with Either: all right
 (bitraverse (fn [k] (right (inc k)))
             ;; When both sides return right, the result is a right of the rebuilt pair: key 1
             ;; becomes 2, and value 2 becomes "2".
             (fn [v] (right (str v)))
             (pair 1 2))
 := (right (pair 2 "2")))
