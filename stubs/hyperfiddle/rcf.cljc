;; Stand-in for hyperfiddle.rcf, which no served registry has. Written from its callers in this
;; project: only the `tests` macro. `tests` expands into a clojure.test test, so loading a namespace
;; runs no assertion; the README's test command runs them.
(ns hyperfiddle.rcf
  (:require [clojure.test :as t]))

(defn- reader-gensym? [x]
  (and (symbol? x) (some? (re-matches #".+__\d+#" (name x)))))

(defn- empty-seq? [x]
  (or (nil? x) (and (seq? x) (empty? x))))

(defn- unify
  "The bindings of expected's reader gensyms to actual's symbols under which `expected` matches
   `actual` by `=`, or nil. A reader gensym matches any symbol, the same one wherever it recurs,
   and nil matches an empty seq."
  [bindings expected actual]
  (cond
    (nil? bindings) nil
    (reader-gensym? expected) (when (and (symbol? actual) (= actual (get bindings expected actual)))
                                (assoc bindings expected actual))
    (and (empty-seq? expected) (empty-seq? actual)) bindings
    (and (map? expected) (map? actual) (= (set (keys expected)) (set (keys actual))))
    (reduce #(unify %1 (get expected %2) (get actual %2)) bindings (keys expected))
    (and (sequential? expected) (sequential? actual) (= (count expected) (count actual)))
    (reduce #(unify %1 (first %2) (second %2)) bindings (map list expected actual))
    :else (when (= expected actual) bindings)))

(defn matches? [actual expected]
  (some? (unify {} expected actual)))

(defn- assertions
  "Rewrites each `expr := expected` in the seq `form`, at any depth outside quoted forms, into a
   clojure.test assertion."
  [form]
  (if (and (seq? form) (not= 'quote (first form)))
    (loop [[x & more :as xs] form, out []]
      (cond (empty? xs) (apply list out)
            (= := (first more)) (recur (nnext more)
                                       (conj out `(t/is (matches? ~(assertions x) ~(assertions (second more))))))
            :else (recur more (conj out (assertions x)))))
    form))

;; Only `:=` is rewritten here. The library's other assertion operators, such as `:throws`, are
;; left as ordinary forms and asserted nothing.
(defmacro tests
  "A body of forms: a bare string is a description, `expr := expected` an assertion, other forms
   just run. Defines a clojure.test test of them."
  [& body]
  `(t/deftest ~(gensym "tests-") ~(assertions (cons 'do body))))
