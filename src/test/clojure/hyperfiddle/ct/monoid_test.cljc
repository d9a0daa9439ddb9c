;; Checks mempty, mappend and mconcat from the monoid namespace. The cases cover identities taken
;; from a sample value or from the bound context, curried and variadic appending, and concatenation
;; across collection types. They also check the errors for a value with no identity and for a
;; missing context.
(ns hyperfiddle.ct.monoid-test
  (:require [hyperfiddle.ct.monoid :as monoid :refer [mempty mappend mconcat]]
            [hyperfiddle.rcf :refer [tests]]))

(tests
  "mempty from a value, and from the bound context"
  (mempty [1 2]) := []
  (mempty {:a 1}) := {}
  (mempty #{1}) := #{}
  (mempty '(1)) := ()
  (monoid/with-context "x" (mempty)) := ""
  ;; A map entry's identity pairs the identities of its key and its value.
  (mempty (clojure.lang.MapEntry/create "a" [1])) := ["" []]

  "mappend: binary, curried, variadic"
  (mappend [1] [2]) := [1 2]
  ((mappend "a") "b") := "ab"
  (mappend {:a 1} {:a 2 :b 3} {:c 4}) := {:a 2 :b 3 :c 4}

  "mconcat starts from the first element's identity"
  ;; A nil among the strings leaves the concatenation "abc" intact.
  (mconcat ["ab" nil "c"]) := "abc"
  (mconcat [[1] [2]]) := [1 2]
  (mconcat ['(1) '(2)]) := '(1 2)
  (mconcat [#{1} #{2}]) := #{1 2}
  (mconcat [{:a 1} {:b 2}]) := {:a 1 :b 2}
  (mconcat [(clojure.lang.MapEntry/create "a" [1]) (clojure.lang.MapEntry/create "b" [2])]) := ["ab" [1 2]]
  (vec (mconcat [(conj clojure.lang.PersistentQueue/EMPTY 1) [2]])) := [1 2]

  "an empty input takes the bound context"
  (monoid/with-context "" (mconcat [])) := ""
  ;; [1] only supplies the type; the result is the empty vector, not [1].
  (monoid/with-context [1] (mconcat nil)) := []

  "errors"
  (try (mempty (delay 1)) (catch clojure.lang.ExceptionInfo e (re-find #"Delay" (ex-message e)))) := "Delay"
  ;; With no argument and no bound context, no mempty method matches and IllegalArgumentException
  ;; is raised.
  (try (mempty) (catch IllegalArgumentException _ :no-context)) := :no-context
  (try (mconcat []) (catch IllegalArgumentException _ :no-context)) := :no-context)
