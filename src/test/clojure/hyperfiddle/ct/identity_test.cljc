;; Checks the Identity type against Functor, Applicative, Monad, Comonad, Foldable and Traversable
;; with rcf tests, comparing each expression with the value after :=. The Foldable checks confirm
;; that the derived functions give single-element results. The Traversable checks show that a Left
;; from the function becomes the whole result.
(ns hyperfiddle.ct.identity-test
  (:refer-clojure :exclude [extend])
  (:require [hyperfiddle.ct.identity :refer [->Identity]]
            [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.applicative :as ap :refer [fapply pure liftA2]]
            [hyperfiddle.ct.monad :refer [bind return]]
            [hyperfiddle.ct.comonad :as w :refer [extract duplicate extend]]
            [hyperfiddle.ct.foldable :as f]
            [hyperfiddle.ct.traversable :refer [traverse]]
            [hyperfiddle.ct.either :refer [right left]]
            [hyperfiddle.rcf :refer [tests]])
  (:import [hyperfiddle.ct.identity Identity]))

(tests
  "Functor, Applicative, Monad"
  (fmap inc (->Identity 1)) := (->Identity 2)
  (fapply (->Identity inc) (->Identity 1)) := (->Identity 2)
  (liftA2 + (->Identity 1) (->Identity 2)) := (->Identity 3)
  (ap/with-context Identity (pure 1)) := (->Identity 1)
  (bind (->Identity 1) (fn [a] (return (inc a)))) := (->Identity 2)

  "Comonad"
  (extract (->Identity 1)) := 1
  (duplicate (->Identity 1)) := (->Identity (->Identity 1))
  (extend (comp inc extract) (->Identity 1)) := (->Identity 2)
  (w/left-identity-law (->Identity 1)) := true
  (w/associativity-law (comp str extract) (comp inc extract) (->Identity 1)) := true

  "Foldable: the overrides and what derives from them"
  (f/foldMap vector (->Identity 1)) := [1]
  ;; With one element, foldl and foldr differ only in argument order: (- 10 3) is 7 and (- 3 10) is
  ;; -7.
  (f/foldl - 10 (->Identity 3)) := 7
  (f/foldr - 10 (->Identity 3)) := -7
  ;; The result is false even though the held value is nil: null counts the element, not its
  ;; truthiness.
  (f/null (->Identity nil)) := false
  (f/toList (->Identity 1)) := '(1)
  (f/length (->Identity :a)) := 1
  (f/sum (->Identity 5)) := 5
  (f/maximum (->Identity 3)) := 3
  (f/fold-and (->Identity false)) := false
  (f/concatMap (fn [a] [a a]) (->Identity 1)) := '(1 1)
  ;; fmap leaves a Left untouched when it voids the single effect, so (left 1) comes back as is.
  (f/traverse_ left (->Identity 1)) := (left 1)
  (f/foldlM (fn [z a] (->Identity (+ z a))) 10 (->Identity 1)) := (->Identity 11)

  "Traversable"
  (traverse right (->Identity 1)) := (right (->Identity 1))
  ;; The Left is not wrapped back into an Identity; it becomes the result on its own.
  (traverse left (->Identity 1)) := (left 1))
