;; Checks that traverse keeps the shape of vectors, lists, maps, sets, map entries, delays, Either,
;; Maybe and Const. It also checks that the first Left or nothing decides the result. Structures
;; that never call the function need an applicative bound by with-context, and foldMap-via-traverse
;; needs a bound monoid.
(ns hyperfiddle.ct.traversable-test
  (:refer-clojure :exclude [for])
  (:require [hyperfiddle.ct.traversable :refer [traverse sequenceA for foldMap-via-traverse]]
            [hyperfiddle.ct.applicative :as ap]
            [hyperfiddle.ct.monoid :as monoid]
            [hyperfiddle.ct.const :refer [->Const]]
            [hyperfiddle.ct.either :refer [Either right left]]
            [hyperfiddle.ct.maybe :refer [Maybe just nothing from-just]]
            [hyperfiddle.rcf :refer [tests]]))

(tests
  "each structure keeps its shape"
  (traverse just [1 2]) := (just [1 2])
  (traverse just '(1 2)) := (just '(1 2))
  (traverse just (cons 1 ())) := (just '(1))
  (traverse just {:a 1 :b 2}) := (just {:a 1 :b 2})
  (traverse just #{1 2}) := (just #{1 2})
  ;; A set is rebuilt from the new values, so two elements that both map to 0 collapse into #{0}.
  (traverse (fn [_] (just 0)) #{1 2}) := (just #{0})
  (traverse right (clojure.lang.MapEntry/create :k 1)) := (right [:k 1])
  @(from-just (traverse (comp just inc) (delay 1))) := 2
  (traverse just (right 1)) := (just (right 1))
  (traverse right (just 1)) := (right (just 1))

  "sequenceA and for; the first Left or nothing wins"
  (sequenceA [(right 1) (left :err) (left :err2)]) := (left :err)
  (sequenceA [(just 1) nothing]) := nothing
  ;; 3 is the first odd element, so its Left is the result even though 6 would succeed.
  (traverse (fn [x] (if (even? x) (right x) (left x))) [2 3 6]) := (left 3)
  ((for [1 2]) just) := (just [1 2])

  "empty structures, and pure-only ones, take the bound context"
  ;; An empty vector makes no call to f whose result could show the applicative, so pure comes from
  ;; the context bound here.
  (ap/with-context Either (traverse right [])) := (right [])
  (ap/with-context Maybe (traverse just {})) := (just {})
  (ap/with-context Maybe (traverse just ())) := (just ())
  (ap/with-context Maybe (traverse just #{})) := (just #{})
  ;; (left 1) holds no Right value to pass to just, so traverse only wraps the whole value with the
  ;; bound pure.
  (ap/with-context Maybe (traverse just (left 1))) := (just (left 1))
  (ap/with-context Maybe (traverse just nothing)) := (just nothing)
  (ap/with-context Maybe (traverse just (->Const 1))) := (just (->Const 1))
  ;; Without a bound context, an empty traversal throws IllegalArgumentException.
  (try (traverse just []) (catch IllegalArgumentException _ :no-context)) := :no-context

  "foldMap via traverse"
  (monoid/with-context [] (foldMap-via-traverse vector [1 2 3])) := [1 2 3]
  (monoid/with-context "" (foldMap-via-traverse str [])) := "")
