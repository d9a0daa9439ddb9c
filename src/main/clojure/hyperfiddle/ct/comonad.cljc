;; Defines the comonad operations as thin wrappers over the Comonad protocol, which takes the
;; structure first for dispatch. Predicates check each law by comparing concrete values with =.
;; extend can be partially applied, and associativity-law relies on that when it composes f with
;; (extend g). extend-via-duplicate lets an instance derive -extend from -duplicate and fmap, and
;; wfix builds a fixed point by passing itself to extend.
(ns ^{:doc "Comonad \u2014 the dual of Monad: values in a context that can be extracted.
   https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html

   In Haskell: class Functor w => Comonad w where
     extract   :: w a -> a
     duplicate :: w a -> w (w a)
     extend    :: (w a -> b) -> w a -> w b

   Laws:
     extend extract      = id                            \u2014 left identity
     extract . extend f  = f                             \u2014 right identity
     extend f . extend g = extend (f . extend g)         \u2014 associativity
     extract . duplicate      = id
     fmap extract . duplicate = id
     duplicate . duplicate    = fmap duplicate . duplicate
     extend f  = fmap f . duplicate"}
  hyperfiddle.ct.comonad
  (:refer-clojure :exclude [extend])
  (:require [hyperfiddle.ct.functor :refer [Functor fmap]]
            [hyperfiddle.ct.clojure-helpers :refer [ensure-superclass!]]))

(defprotocol Comonad
  "https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#t:Comonad"
  (-extract [wa] "extract :: w a -> a")
  (-duplicate [wa] "duplicate :: w a -> w (w a)")
  (-extend [wa f] "extend :: (w a -> b) -> w a -> w b"))

(ensure-superclass! Comonad Functor)

(defn extract
  "extract :: Comonad w => w a -> a
   https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:extract"
  [wa] (-extract wa))

(defn duplicate
  "duplicate :: Comonad w => w a -> w (w a)
   https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:duplicate"
  [wa] (-duplicate wa))

(defn extend
  "extend :: Comonad w => (w a -> b) -> w a -> w b
   https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:extend

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f wa])}
  ;; This arity returns a fn of wa; associativity-law uses it as (extend g) inside comp.
  ([f] (fn [wa] (extend f wa)))
  ([f wa] (-extend wa f)))

;; An instance that uses this for -extend cannot also define -duplicate through extend, or the two
;; would call each other endlessly.
(defn extend-via-duplicate
  "extend f = fmap f . duplicate. For instances that define duplicate."
  [wa f] (fmap f (duplicate wa)))

;; Law checks rely on value equality; for (->Identity 1), extend extract rebuilds (->Identity 1),
;; so this returns true.
(defn left-identity-law "extend extract = id" [w]
  (= (extend extract w) w))

(defn right-identity-law "extract . extend f = f" [f w]
  (= (extract (extend f w)) (f w)))

;; On the right side, each position gets f of the structure already extended by g, so both sides
;; apply g before f.
(defn associativity-law "extend f . extend g = extend (f . extend g)" [f g w]
  (= (extend f (extend g w)) (extend (comp f (extend g)) w)))

(defn extract-duplicate-law "extract . duplicate = id" [w]
  (= (extract (duplicate w)) w))

(defn fmap-extract-duplicate-law "fmap extract . duplicate = id" [w]
  (= (fmap extract (duplicate w)) w))

(defn duplicate-duplicate-law "duplicate . duplicate = fmap duplicate . duplicate" [w]
  (= (duplicate (duplicate w)) (fmap duplicate (duplicate w))))

(defn fmap-extend-law "fmap f = extend (f . extract)" [f w]
  (= (fmap f w) (extend (comp f extract) w)))

;; (extend wfix w) puts at each position the fixed point computed from that sub-structure, and the
;; extracted function reads those results.
(defn wfix
  "wfix :: Comonad w => w (w a -> a) -> a
   https://hackage.haskell.org/package/comonad/docs/Control-Comonad.html#v:wfix
   Comonadic fixed point: the focused function, given the whole structure of
   results. Terminates when extend is lazy (Store) and the recursion is founded."
  [w] ((extract w) (extend wfix w)))
