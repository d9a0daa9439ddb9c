;; A short tour of the library: run it with the command in README.md.
(require '[hyperfiddle.ct.traversable :refer [traverse]]
         '[hyperfiddle.ct.either :refer [right left]]
         '[hyperfiddle.ct.monoid :refer [mconcat]]
         '[hyperfiddle.ct.store :refer [store seek]]
         '[hyperfiddle.ct.comonad :refer [extract]]
         '[hyperfiddle.hfql2.analyzer.lambda :refer [lambda?]])

;; Even numbers become Right and odd ones Left, so a traversal with this keeps every result only
;; when all elements are even.
(defn even-or-left [x] (if (even? x) (right x) (left x)))

(println "traverse over Either, all even:" (traverse even-or-left [2 4 6]))
;; Left passes through fmap and fapply unchanged, so the Left for 3 becomes the whole result.
(println "traverse over Either, first odd:" (traverse even-or-left [2 3 6]))
;; Maps combine by merge, so both keys end up in one map.
(println "mconcat of maps:" (mconcat [{:a 1} {:b 2}]))
(println "Store seek:" (extract (seek 3 (store inc 0))))
(println "lambda? on (fn [x] x):" (lambda? '(fn [x] x)))
