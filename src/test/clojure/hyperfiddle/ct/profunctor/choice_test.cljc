;; Checks that left' and right' lift a function onto one branch of an Either, pass the other branch
;; through unchanged, and satisfy the four laws. A Choice whose -left' yields nil must still get a
;; working left' from its -right'. Values that are not Choice must make either lifter throw.
(ns hyperfiddle.ct.profunctor.choice-test
  (:require [hyperfiddle.ct.profunctor.choice :as c :refer [left' right']]
            [hyperfiddle.ct.either :refer [left right right? from-right]]
            [hyperfiddle.rcf :refer [tests]]))

(tests
  "functions handle one branch and pass the other"
  ((left' inc) (left 1)) := (left 2)
  ((left' inc) (right 1)) := (right 1)
  ((right' inc) (right 1)) := (right 2)
  ((right' inc) (left 1)) := (left 1)
  (c/left'-applies-law inc 1) := true
  (c/left'-passthrough-law inc 1) := true
  (c/right'-applies-law inc 1) := true
  (c/right'-passthrough-law inc 1) := true

  "an instance giving only right' gets left' through mirror"
  (let [p (reify c/Choice
            (-left' [_] nil)
            (-right' [_] (fn [e] (if (right? e) (right (inc (from-right nil e))) e))))]
    ((left' p) (left 1)) := (left 2)
    ((left' p) (right 1)) := (right 1))

  "a value that is not Choice"
  ;; The ex-data :type is the class of the rejected value, so 5 reports Long.
  (try (left' 5) (catch clojure.lang.ExceptionInfo e [(ex-message e) (:type (ex-data e))]))
  := ["Object does not satisfy Choice" Long]
  (try (right' :x) (catch clojure.lang.ExceptionInfo e (ex-message e))) := "Object does not satisfy Choice")
